package gran.model;

import java.io.Serializable;

/**
 * User status: the actions a user may do come from the roles (Rolestatus rows) of his prstatus.
 */
public class Prstatus implements Serializable {

    /** Identifier. */
    private String id;

    /** Name. */
    private String name;

    /** Parent status, null for a top-level one. */
    private Prstatus parent;

    /**
     * Empty constructor for Hibernate.
     */
    public Prstatus() {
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

    public Prstatus getParent() {
        return parent;
    }

    public void setParent(Prstatus parent) {
        this.parent = parent;
    }
}
