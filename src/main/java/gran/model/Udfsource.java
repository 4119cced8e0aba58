package gran.model;

import java.io.Serializable;

/**
 * Owner of user-defined fields and of their values: a task, a user or a workflow.
 */
public class Udfsource implements Serializable {

    /** Identifier. */
    private String id;

    /** Task. */
    private Task task;

    /** User. */
    private User user;

    /** Workflow. */
    private Workflow workflow;

    /**
     * Empty constructor for Hibernate.
     */
    public Udfsource() {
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

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }
}
