package gran.model;

import java.io.Serializable;

/**
 * Category rights of a prstatus.
 */
public class Cprstatus implements Serializable {

    /** Identifier. */
    private String id;

    /**
     * Empty constructor for Hibernate.
     */
    public Cprstatus() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
