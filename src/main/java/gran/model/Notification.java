package gran.model;

import java.io.Serializable;

/**
 * Mail notification of a user about changes of a task, filtered by a filter.
 */
public class Notification implements Serializable {

    /** Identifier. */
    private String id;

    /** User notified. */
    private User user;

    /** Filter. */
    private Filter filter;

    /** Task. */
    private Task task;

    /**
     * Empty constructor for Hibernate.
     */
    public Notification() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public Notification(String id, User user, Filter filter, Task task) {
        this.id = id;
        this.user = user;
        this.filter = filter;
        this.task = task;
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
}
