package gran.model;

import java.io.Serializable;

/**
 * Message type rights of a prstatus.
 */
public class Mprstatus implements Serializable {

    /** Identifier. */
    private String id;

    /**
     * Empty constructor for Hibernate.
     */
    public Mprstatus() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
