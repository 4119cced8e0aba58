package gran.model;

import java.io.Serializable;

/**
 * Task state of a workflow.
 */
public class Status implements Serializable {

    /** Identifier. */
    private String id;

    /** Name. */
    private String name;

    /** Workflow. */
    private Workflow workflow;

    /** 1 for a start status. */
    private Integer isstart;

    /** 1 for a status that finishes the task. */
    private Integer isfinish;

    /**
     * Empty constructor for Hibernate.
     */
    public Status() {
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

    public Integer getIsstart() {
        return isstart;
    }

    public void setIsstart(Integer isstart) {
        this.isstart = isstart;
    }

    public Integer getIsfinish() {
        return isfinish;
    }

    public void setIsfinish(Integer isfinish) {
        this.isfinish = isfinish;
    }
}
