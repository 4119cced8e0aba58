/*
 * Plain data holder for a filter type, an id and a name, filled through setters after the
 * no-argument constructor. Filter rows point to one through their type field.
 */
package gran.model;

import java.io.Serializable;

/**
 * Type of a filter.
 */
public class FilterType implements Serializable {

    /** Identifier. */
    private String id;

    /** Name. */
    private String name;

    /**
     * Empty constructor for Hibernate.
     */
    public FilterType() {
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
