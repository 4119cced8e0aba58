package gran.model;

import java.io.Serializable;

/**
 * Task filter; its settings are Fvalue rows.
 */
public class Filter implements Serializable {

    /** Identifier. */
    private String id;

    /** Name. */
    private String name;

    /** Description. */
    private String description;

    /** 0 public on the task, 1 private to the owner. */
    private Integer priv;

    /** Task the filter is defined on. */
    private Task task;

    /** Owner. */
    private User owner;

    /** Filter type. */
    private FilterType type;

    /**
     * Empty constructor for Hibernate.
     */
    public Filter() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public Filter(String id, String name, String description, Integer priv, Task task, User owner) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.priv = priv;
        this.task = task;
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getPriv() {
        return priv;
    }

    public void setPriv(Integer priv) {
        this.priv = priv;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public FilterType getType() {
        return type;
    }

    public void setType(FilterType type) {
        this.type = type;
    }
}
