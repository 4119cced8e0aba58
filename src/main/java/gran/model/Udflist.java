package gran.model;

import java.io.Serializable;

/**
 * Entry of a list user-defined field.
 */
public class Udflist implements Serializable {

    /** Identifier. */
    private String id;

    /** Text of the entry. */
    private String val;

    /** Field. */
    private Udf udf;

    /**
     * Empty constructor for Hibernate.
     */
    public Udflist() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public Udflist(String id, String val, Udf udf) {
        this.id = id;
        this.val = val;
        this.udf = udf;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public Udf getUdf() {
        return udf;
    }

    public void setUdf(Udf udf) {
        this.udf = udf;
    }
}
