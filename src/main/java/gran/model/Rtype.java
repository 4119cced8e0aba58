/*
 * Report type with an id and a display name; Report rows reference one through their rtype field.
 * Both fields start null and change only through the setters.
 */
package gran.model;

import java.io.Serializable;

/**
 * Report type.
 */
public class Rtype implements Serializable {

    /** Identifier. */
    private String id;

    /** Name. */
    private String name;

    /**
     * Empty constructor for Hibernate.
     */
    public Rtype() {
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
