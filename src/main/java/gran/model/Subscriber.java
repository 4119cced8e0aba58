/*
 * Subscription row tying a user, a filter and a task to a mailing schedule made of start, stop and
 * next-run timestamps and an interval. The eight-argument constructor sets every field; the
 * no-argument one leaves them all null. No method here advances nextrun or checks it against
 * stopdate.
 */
package gran.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Subscription of a user to periodic mails of a task filtered by a filter.
 */
public class Subscriber implements Serializable {

    /** Identifier. */
    private String id;

    /** User. */
    private User user;

    /** Filter. */
    private Filter filter;

    /** Task. */
    private Task task;

    /** First mailing. */
    private Timestamp startdate;

    /** End of the subscription. */
    private Timestamp stopdate;

    /** Next mailing. */
    private Timestamp nextrun;

    /** Interval between mailings. */
    private Integer interval;

    /**
     * Empty constructor for Hibernate.
     */
    public Subscriber() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public Subscriber(String id, User user, Filter filter, Task task, Timestamp startdate, Timestamp stopdate, Timestamp nextrun, Integer interval) {
        this.id = id;
        this.user = user;
        this.filter = filter;
        this.task = task;
        this.startdate = startdate;
        this.stopdate = stopdate;
        this.nextrun = nextrun;
        // interval has no unit in this class and is stored as given, including null, zero or
        // negative values.
        this.interval = interval;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Timestamp getStartdate() {
        return startdate;
    }

    /**
     * Timestamp is mutable and the setter keeps the given object itself, so changing that object
     * later also changes this subscription's date; the stopdate and nextrun setters behave the
     * same way.
     */
    public void setStartdate(Timestamp startdate) {
        this.startdate = startdate;
    }

    public Timestamp getStopdate() {
        return stopdate;
    }

    public void setStopdate(Timestamp stopdate) {
        this.stopdate = stopdate;
    }

    public Timestamp getNextrun() {
        return nextrun;
    }

    /**
     * nextrun is not derived from startdate or interval here; whoever sends a mailing must set the
     * next one.
     */
    public void setNextrun(Timestamp nextrun) {
        this.nextrun = nextrun;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }
}
