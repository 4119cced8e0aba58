package gran.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Message of a task. A text over 2000 characters is kept in a Longtext.
 */
public class Message implements Serializable {

    /** Identifier. */
    private String id;

    /** Task. */
    private Task task;

    /** Author. */
    private User submitter;

    /** Time of writing. */
    private Timestamp time;

    /** Message type. */
    private Mstatus mstatus;

    /** Hours spent, null for none. */
    private Double hrs;

    /** New handler of the task. */
    private User handler;

    /** Resolution set by the message. */
    private Resolution resolution;

    /** Priority set by the message. */
    private Priority priority;

    /** Deadline set by the message. */
    private Timestamp deadline;

    /** Budget set by the message, null for none. */
    private Double budget;

    /** Text. */
    private String description;

    /** Long text, when the text is over 2000 characters. */
    private Longtext longtext;

    /**
     * Empty constructor for Hibernate.
     */
    public Message() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public Message(String id, Task task, User submitter, Timestamp time, Mstatus mstatus, Double hrs, User handler, Resolution resolution, Priority priority, Timestamp deadline, Double budget) {
        this.id = id;
        this.task = task;
        this.submitter = submitter;
        this.time = time;
        this.mstatus = mstatus;
        this.hrs = hrs;
        this.handler = handler;
        this.resolution = resolution;
        this.priority = priority;
        this.deadline = deadline;
        this.budget = budget;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public User getSubmitter() {
        return submitter;
    }

    public void setSubmitter(User submitter) {
        this.submitter = submitter;
    }

    public Timestamp getTime() {
        return time;
    }

    public void setTime(Timestamp time) {
        this.time = time;
    }

    public Mstatus getMstatus() {
        return mstatus;
    }

    public void setMstatus(Mstatus mstatus) {
        this.mstatus = mstatus;
    }

    public Double getHrs() {
        return hrs;
    }

    public void setHrs(Double hrs) {
        this.hrs = hrs;
    }

    public User getHandler() {
        return handler;
    }

    public void setHandler(User handler) {
        this.handler = handler;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public Timestamp getDeadline() {
        return deadline;
    }

    public void setDeadline(Timestamp deadline) {
        this.deadline = deadline;
    }

    public Double getBudget() {
        return budget;
    }

    public void setBudget(Double budget) {
        this.budget = budget;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Longtext getLongtext() {
        return longtext;
    }

    public void setLongtext(Longtext longtext) {
        this.longtext = longtext;
    }
}
