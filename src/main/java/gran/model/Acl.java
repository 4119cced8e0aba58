package gran.model;

import java.io.Serializable;

/**
 * Access control entry: gives a user, with a prstatus, access to a task (and its subtasks).
 */
public class Acl implements Serializable {

    /** Identifier. */
    private String id;

    /** Task the access is given to. */
    private Task task;

    /** User who gets the access. */
    private User user;

    /** Prstatus the user has on this task. */
    private Prstatus prstatus;

    /** User who gave the access. */
    private User owner;

    /** 1 when the entry replaces the prstatuses inherited from the parent tasks. */
    private Integer override;

    /**
     * Empty constructor for Hibernate.
     */
    public Acl() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public Acl(String id, Task task, User user, Prstatus prstatus, User owner) {
        this.id = id;
        this.task = task;
        this.user = user;
        this.prstatus = prstatus;
        this.owner = owner;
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

    public Prstatus getPrstatus() {
        return prstatus;
    }

    public void setPrstatus(Prstatus prstatus) {
        this.prstatus = prstatus;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public Integer getOverride() {
        return override;
    }

    public void setOverride(Integer override) {
        this.override = override;
    }
}
