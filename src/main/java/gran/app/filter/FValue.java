package gran.app.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * The settings of a filter: each key maps to one String, as stored in the filter's Fvalue rows.
 * A value that holds a list keeps its entries separated by {@link #SEPARATOR}.
 * <p>
 * Keys: {@link #ONPAGE} (page size), {@link #VIEW} (list of the columns shown), {@link #SORTORDER}
 * (a column, "-" in front for descending), {@link #SUBTASK} (present: every descendant is listed,
 * not only the children), {@link #USE} (list of optional parts in use; {@link #MESSAGEFILTER}
 * turns the message filter on), {@link #MSTATUS} (message filter: message type ids).
 * The task criteria are the lists under {@link #STATUS}, {@link #PRIORITY}, {@link #CATEGORY},
 * {@link #RESOLUTION}, {@link #SUBMITTER} and {@link #HANDLER} (ids, a task must match one of
 * each list that is set), and under {@link #UDF} + udf id (accepted values of that field).
 * The column names of the view are the constants from TASKNUMBER to MESSAGEVIEW, and UDF + udf id.
 */
public class FValue extends HashMap {

    public static final String SEPARATOR = ";";

    public static final String ONPAGE = "onpage";
    public static final String VIEW = "view";
    public static final String SORTORDER = "sortorder";
    public static final String SUBTASK = "subtask";
    public static final String USE = "use";
    public static final String MESSAGEFILTER = "messagefilter";
    public static final String MSTATUS = "mstatus";
    public static final String UDF = "udf";

    public static final String TASKNUMBER = "tasknumber";
    public static final String CATEGORY = "category";
    public static final String STATUS = "status";
    public static final String RESOLUTION = "resolution";
    public static final String SUBMITTER = "submitter";
    public static final String SUBMITTERSTATUS = "submitterstatus";
    public static final String HANDLER = "handler";
    public static final String HANDLERSTATUS = "handlerstatus";
    public static final String DEADLINE = "deadline";
    public static final String SUBMITDATE = "submitdate";
    public static final String UPDATEDATE = "updatedate";
    public static final String CLOSEDATE = "closedate";
    public static final String BUDGET = "budget";
    public static final String ABUDGET = "abudget";
    public static final String CHILDCOUNT = "childcount";
    public static final String MESSAGECOUNT = "messagecount";
    public static final String PRIORITY = "priority";
    public static final String DESCRIPTION = "description";
    public static final String MESSAGEVIEW = "messageview";

    /**
     * @param key setting name
     * @return the setting's text, or null when it is not set
     */
    public String get(String key) {
        Object value = super.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * @param key setting name
     * @return the entries of a list setting, trimmed, without empty ones; empty when not set
     */
    ArrayList getList(String key) {
        ArrayList list = new ArrayList();
        String value = get(key);
        if (value != null) {
            StringTokenizer st = new StringTokenizer(value, SEPARATOR);
            while (st.hasMoreTokens()) {
                String entry = st.nextToken().trim();
                if (entry.length() > 0)
                    list.add(entry);
            }
        }
        return list;
    }

    /**
     * @return true when the list setting key holds the entry value
     */
    public boolean hasListValue(String key, String value) {
        return getList(key).contains(value);
    }

    /**
     * @return the columns shown, in order
     */
    public ArrayList getView() {
        return getList(VIEW);
    }

    /**
     * @return true when a user-defined field is shown or used as a criterion, so the tasks'
     * field values are needed
     */
    public boolean needFilterUDF() {
        for (Iterator it = getView().iterator(); it.hasNext();) {
            if (((String) it.next()).startsWith(UDF))
                return true;
        }
        for (Iterator it = keySet().iterator(); it.hasNext();) {
            String key = it.next().toString();
            if (key.startsWith(UDF) && !getList(key).isEmpty())
                return true;
        }
        return false;
    }
}
