package gran.model;

import java.io.Serializable;

/**
 * One chunk of a long text. The head row (order 0) has no reference; the following chunks reference the head row.
 */
public class Longtext implements Serializable {

    /** Identifier. */
    private String id;

    /** Head row, null on the head row itself. */
    private Longtext reference;

    /** Position of the chunk, 0 on the head row. */
    private Integer order;

    /** Text of the chunk, at most 2000 characters. */
    private String value;

    /**
     * Empty constructor for Hibernate.
     */
    public Longtext() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public Longtext(String id, Longtext reference, Integer order, String value) {
        this.id = id;
        this.reference = reference;
        this.order = order;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Longtext getReference() {
        return reference;
    }

    public void setReference(Longtext reference) {
        this.reference = reference;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
