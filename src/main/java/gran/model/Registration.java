/*
 * Carries only a string id, set after the no-argument constructor; it has no other field, setting
 * or behaviour.
 */
package gran.model;

import java.io.Serializable;

/**
 * Self-registration settings.
 */
public class Registration implements Serializable {

    /** Identifier. */
    private String id;

    /**
     * Empty constructor for Hibernate.
     */
    public Registration() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
