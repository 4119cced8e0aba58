package gran.model;

import java.io.Serializable;

/**
 * One key/value setting of a filter.
 */
public class Fvalue implements Serializable {

    /** Identifier. */
    private String id;

    /** Filter. */
    private Filter filter;

    /** Setting key. */
    private String key;

    /** Setting value. */
    private String value;

    /**
     * Empty constructor for Hibernate.
     */
    public Fvalue() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public Fvalue(String id, Filter filter, String key, String value) {
        this.id = id;
        this.filter = filter;
        this.key = key;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
