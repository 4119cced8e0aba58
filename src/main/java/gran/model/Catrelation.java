package gran.model;

import java.io.Serializable;

/**
 * Relation between categories.
 */
public class Catrelation implements Serializable {

    /** Identifier. */
    private String id;

    /**
     * Empty constructor for Hibernate.
     */
    public Catrelation() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
