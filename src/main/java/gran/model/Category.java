package gran.model;

import java.io.Serializable;

/**
 * Task category; it links tasks to a workflow and is defined on a task.
 */
public class Category implements Serializable {

    /** Identifier. */
    private String id;

    /** Name. */
    private String name;

    /** Workflow of the tasks of this category. */
    private Workflow workflow;

    /** 1 when the tasks of this category are projects. */
    private Integer isproject;

    /** Task the category is defined on. */
    private Task task;

    /**
     * Empty constructor for Hibernate.
     */
    public Category() {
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

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    public Integer getIsproject() {
        return isproject;
    }

    public void setIsproject(Integer isproject) {
        this.isproject = isproject;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }
}
