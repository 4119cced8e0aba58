package gran.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Value of a user-defined field for one Udfsource; the slot used depends on the field type.
 */
public class Udfval implements Serializable {

    /** Identifier. */
    private String id;

    /** Text value (types 0, 5). */
    private String str;

    /** Number value (types 1, 4). */
    private Double num;

    /** Date value (type 2). */
    private Timestamp date;

    /** List entry (type 3). */
    private Udflist udflist;

    /** Field. */
    private Udf udf;

    /** Owner of the value. */
    private Udfsource udfsource;

    /**
     * Empty constructor for Hibernate.
     */
    public Udfval() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public Udfval(String id, String str, Double num, Timestamp date, Udflist udflist, Udf udf, Udfsource udfsource) {
        this.id = id;
        this.str = str;
        this.num = num;
        this.date = date;
        this.udflist = udflist;
        this.udf = udf;
        this.udfsource = udfsource;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStr() {
        return str;
    }

    public void setStr(String str) {
        this.str = str;
    }

    public Double getNum() {
        return num;
    }

    public void setNum(Double num) {
        this.num = num;
    }

    public Timestamp getDate() {
        return date;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    public Udflist getUdflist() {
        return udflist;
    }

    public void setUdflist(Udflist udflist) {
        this.udflist = udflist;
    }

    public Udf getUdf() {
        return udf;
    }

    public void setUdf(Udf udf) {
        this.udf = udf;
    }

    public Udfsource getUdfsource() {
        return udfsource;
    }

    public void setUdfsource(Udfsource udfsource) {
        this.udfsource = udfsource;
    }
}
