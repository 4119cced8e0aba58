package gran.app.adapter.kernel.udf;

import gran.model.Udf;

import java.io.Serializable;

/**
 * The value of one user-defined field for one owner (task, user or workflow), as stored in Udfval.
 * The value's class follows the Udf type: String for 0 (string) and 5 (text), Double for 1 and 4
 * (numbers), java.sql.Timestamp for 2 (date), and the entry's text for 3 (list), whose Udflist id
 * is kept as well. A field without a stored value has a null value.
 */
public class UDFValue implements Serializable {

    private Udf udf;
    private Object value;
    private String listId;

    /**
     * @param udf the field definition
     * @param value the stored value, typed as described above, or null
     * @param listId the chosen Udflist id for a list field, else null
     */
    public UDFValue(Udf udf, Object value, String listId) {
        this.udf = udf;
        this.value = value;
        this.listId = listId;
    }

    public Udf getUdf() {
        return udf;
    }

    /**
     * @return String, Double, java.sql.Timestamp or (list field) the entry's text; null when unset
     */
    public Object getValue() {
        return value;
    }

    /**
     * @return the Udflist id chosen for a list field (type 3), else null
     */
    public String getListId() {
        return listId;
    }

    /**
     * @return the value's plain text (Double.toString, Timestamp.toString), or null when unset
     */
    public String getString() {
        return value != null ? value.toString() : null;
    }
}
