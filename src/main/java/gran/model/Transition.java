package gran.model;

import java.io.Serializable;

/**
 * Transition between states of a workflow.
 */
public class Transition implements Serializable {

    /** Identifier. */
    private String id;

    /**
     * Empty constructor for Hibernate.
     */
    public Transition() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
