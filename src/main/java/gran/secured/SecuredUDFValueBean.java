/*
 * Wraps the value of one user-defined field as a view for one session. The field's caption, order
 * and mail flag are copied when the field's owner is visible to the session: its task on sight,
 * its user on sight, or any workflow. getString formats the value for a task as the session's user
 * reads it. Values sort by the field order, then by caption and id.
 */
package gran.secured;

import gran.app.adapter.kernel.udf.UDFValue;
import gran.app.session.SessionContext;
import gran.cache.Action;
import gran.exception.GranException;
import gran.model.Udf;
import gran.model.Udfsource;
import gran.tools.formatter.DateFormatter;

import java.sql.Timestamp;
import java.text.NumberFormat;

public class SecuredUDFValueBean extends Secured implements Comparable {

    private UDFValue value;
    private String id;
    private String caption;
    private Integer order;
    private Integer mail;
    private boolean onSight = false;

    public SecuredUDFValueBean(UDFValue v, SessionContext sec) throws GranException {
        sc = sec;
        value = v;
        Udf u = v.getUdf();
        id = u.getId();
        Udfsource src = u.getUdfsource();
        String taskId = src != null && src.getTask() != null ? src.getTask().getId() : null;
        String userId = src != null && src.getUser() != null ? src.getUser().getId() : null;
        if (onSight = (taskId == null || sc.taskOnSight(taskId)) && (userId == null || sc.userOnSight(userId))) {
            caption = u.getCaption();
            order = u.getOrder();
            mail = u.getMail();
        }
    }

    /**
     * The id of the field (Udf), under which task maps key their values.
     */
    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * 1 when the value is to be shown in notification mail.
     */
    public Integer getMail() {
        return mail;
    }

    /**
     * The wrapped value; null when the field is hidden.
     */
    public UDFValue getUDFValue() {
        return onSight ? value : null;
    }

    /**
     * The value of the task as text for the session's user: dates through the user's
     * DateFormatter, numbers in the user's locale, text and list entries as stored. Null when the
     * value is unset, the field is hidden, or the session may not view the task's fields.
     */
    public String getString(SecuredTaskBean task) throws GranException {
        Object v = value.getValue();
        if (!onSight || v == null || !sc.canAction(Action.viewTaskUdf, task.getId()))
            return null;
        if (v instanceof Timestamp)
            return sc.getUser().getDateFormatter().parse((Timestamp) v);
        if (v instanceof Double)
            return NumberFormat.getInstance(DateFormatter.toLocale(sc.getLocale())).format(((Double) v).doubleValue());
        return v.toString();
    }

    public int compareTo(Object o) {
        SecuredUDFValueBean u = (SecuredUDFValueBean) o;
        int o1 = order != null ? order.intValue() : Integer.MAX_VALUE;
        int o2 = u.order != null ? u.order.intValue() : Integer.MAX_VALUE;
        if (o1 != o2) return o1 < o2 ? -1 : 1;
        return compare(id, caption, u.getId(), u.getCaption());
    }
}
