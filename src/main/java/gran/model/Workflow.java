package gran.model;

import java.io.Serializable;

/**
 * Workflow: priorities, states, message types, transitions, customization and categories.
 */
public class Workflow implements Serializable {

    /** Identifier. */
    private String id;

    /** Name. */
    private String name;

    /**
     * Empty constructor for Hibernate.
     */
    public Workflow() {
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
}
