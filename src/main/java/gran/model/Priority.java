package gran.model;

import java.io.Serializable;

/**
 * Priority of a workflow.
 */
public class Priority implements Serializable {

    /** Identifier. */
    private String id;

    /** Name. */
    private String name;

    /** Workflow. */
    private Workflow workflow;

    /** 1 for the default priority of the workflow. */
    private Integer def;

    /**
     * Empty constructor for Hibernate.
     */
    public Priority() {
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

    public Integer getDef() {
        return def;
    }

    public void setDef(Integer def) {
        this.def = def;
    }
}
