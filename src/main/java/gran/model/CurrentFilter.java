package gran.model;

import java.io.Serializable;

/**
 * Filter currently selected by a user on a task.
 */
public class CurrentFilter implements Serializable {

    /** Identifier. */
    private String id;

    /** Task. */
    private Task task;

    /** User. */
    private User user;

    /** Selected filter. */
    private Filter filter;

    /**
     * Empty constructor for Hibernate.
     */
    public CurrentFilter() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public CurrentFilter(String id, Task task, User user, Filter filter) {
        this.id = id;
        this.task = task;
        this.user = user;
        this.filter = filter;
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
}
