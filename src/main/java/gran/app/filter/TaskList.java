package gran.app.filter;

import gran.app.adapter.kernel.udf.UDFValue;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;
import gran.secured.SecuredMessageBean;
import gran.secured.SecuredTaskBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The subtasks of one task that pass a filter, sorted. Without SUBTASK in the filter only the
 * children are listed, with it every descendant. A task is listed when the session has ACL access
 * to it and it passes {@link #pass}. Paging is left to the caller.
 */
public class TaskList {

    private SecuredTaskBean task;

    /**
     * @param task the task whose subtasks are listed
     */
    public TaskList(SecuredTaskBean task) {
        this.task = task;
    }

    /**
     * Same as the six-argument form without message check, keyword and order.
     */
    public ArrayList getTaskList(String sessionId, FValue fv, boolean withUDF) throws GranException {
        return getTaskList(sessionId, fv, withUDF, false, null, null);
    }

    /**
     * Same as the six-argument form without keyword and order.
     */
    public ArrayList getTaskList(String sessionId, FValue fv, boolean withUDF, boolean checkMessages) throws GranException {
        return getTaskList(sessionId, fv, withUDF, checkMessages, null, null);
    }

    /**
     * @param sessionId session the list is built for
     * @param fv filter settings
     * @param withUDF whether the user-defined field criteria are applied
     * @param checkMessages whether a task must have a message passing the message filter (see pass)
     * @param keyword when not empty, only tasks whose name contains it (any case) are listed
     * @param order column to sort by, "-" in front for descending; null takes the filter's SORTORDER;
     * without either, or for a column without a sortable value, tasks are sorted by name
     * @return SecuredTaskBean objects
     */
    public ArrayList getTaskList(String sessionId, FValue fv, boolean withUDF, boolean checkMessages, String keyword, String order) throws GranException {
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        TaskCacheManager tcm = TaskCacheManager.getInstance();
        TaskCacheItem parent = tcm.find(task.getId());
        ArrayList ids = fv != null && fv.get(FValue.SUBTASK) != null ? parent.getChildrenRecursive() : parent.getChildren();
        String word = keyword != null && keyword.trim().length() > 0 ? keyword.trim().toLowerCase() : null;
        ArrayList result = new ArrayList();
        for (Iterator it = ids.iterator(); it.hasNext();) {
            String id = (String) it.next();
            TaskCacheItem tci = tcm.find(id);
            if (tci == null || !sc.allowedByACL(id))
                continue;
            SecuredTaskBean bean = new SecuredTaskBean(tci, sc);
            if (word != null && (bean.getName() == null || bean.getName().toLowerCase().indexOf(word) < 0))
                continue;
            HashMap udfHash = withUDF && fv != null && fv.needFilterUDF() ? tci.getFilterUDFValues() : null;
            if (pass(bean, fv, udfHash, checkMessages))
                result.add(bean);
        }
        if (order == null && fv != null)
            order = fv.get(FValue.SORTORDER);
        Collections.sort(result, getComparator(order));
        return result;
    }

    /**
     * Checks one task against the filter: each id list that is set (STATUS, PRIORITY, CATEGORY,
     * RESOLUTION, SUBMITTER, HANDLER) must hold the task's id of that kind; with udfHash, each
     * UDF + id list that is set must hold the task's value of that field (for a list field its
     * Udflist id or text); with checkMessages and the message filter in use, one of the task's
     * messages must pass MessageList.pass.
     * @param udfHash the task's field values (udf id to UDFValue), or null to skip field criteria
     */
    public boolean pass(SecuredTaskBean t, FValue fv, HashMap udfHash, boolean checkMessages) throws GranException {
        if (fv == null)
            return true;
        if (!inList(fv, FValue.STATUS, t.getStatusId()) || !inList(fv, FValue.PRIORITY, t.getPriorityId())
                || !inList(fv, FValue.CATEGORY, t.getCategoryId()) || !inList(fv, FValue.RESOLUTION, t.getResolutionId())
                || !inList(fv, FValue.SUBMITTER, t.getSubmitterId()) || !inList(fv, FValue.HANDLER, t.getHandlerId()))
            return false;
        if (udfHash != null) {
            for (Iterator it = fv.keySet().iterator(); it.hasNext();) {
                String key = it.next().toString();
                if (!key.startsWith(FValue.UDF))
                    continue;
                ArrayList accepted = fv.getList(key);
                if (!accepted.isEmpty() && !udfMatches((UDFValue) udfHash.get(key.substring(FValue.UDF.length())), accepted))
                    return false;
            }
        }
        if (checkMessages && fv.hasListValue(FValue.USE, FValue.MESSAGEFILTER)) {
            MessageList ml = new MessageList(t);
            for (Iterator it = t.getMessages().iterator(); it.hasNext();) {
                if (ml.pass((SecuredMessageBean) it.next(), fv))
                    return true;
            }
            return false;
        }
        return true;
    }

    private static boolean inList(FValue fv, String key, String id) {
        ArrayList list = fv.getList(key);
        return list.isEmpty() || list.contains(id);
    }

    private static boolean udfMatches(UDFValue v, ArrayList accepted) {
        if (v == null || v.getValue() == null)
            return false;
        if (v.getListId() != null && accepted.contains(v.getListId()))
            return true;
        if (v.getValue() instanceof Double) {
            for (Iterator it = accepted.iterator(); it.hasNext();) {
                try {
                    if (Double.parseDouble((String) it.next()) == ((Double) v.getValue()).doubleValue())
                        return true;
                } catch (NumberFormatException e) {
                    // not a number: cannot match a number field
                }
            }
            return false;
        }
        return accepted.contains(v.getString());
    }

    /**
     * Sorts by the column's value (task number, dates, budgets), missing values last in either
     * direction, ties and other columns by the beans' natural order (name, then id).
     */
    private static Comparator getComparator(String order) {
        final boolean desc = order != null && order.startsWith("-");
        final String column = order == null ? "" : desc ? order.substring(1) : order;
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                SecuredTaskBean t1 = (SecuredTaskBean) o1;
                SecuredTaskBean t2 = (SecuredTaskBean) o2;
                Comparable c1 = sortValue(t1, column);
                Comparable c2 = sortValue(t2, column);
                if (c1 == null || c2 == null) {
                    if (c1 != c2)
                        return c1 == null ? 1 : -1;
                } else {
                    int r = c1.compareTo(c2);
                    if (r != 0)
                        return desc ? -r : r;
                }
                return desc ? -t1.compareTo(t2) : t1.compareTo(t2);
            }
        };
    }

    /**
     * @return the task's value of a sortable column, or null (hidden, unset, not sortable)
     */
    private static Comparable sortValue(SecuredTaskBean t, String column) {
        try {
            if (column.equals(FValue.TASKNUMBER))
                return t.getNumber() != null && t.getNumber().length() > 0 ? new Long(t.getTaskNumber()) : null;
            if (column.equals(FValue.DEADLINE))
                return t.getDeadline();
            if (column.equals(FValue.SUBMITDATE))
                return t.getSubmitdate();
            if (column.equals(FValue.UPDATEDATE))
                return t.getUpdatedate();
            if (column.equals(FValue.CLOSEDATE))
                return t.getClosedate();
            if (column.equals(FValue.BUDGET))
                return t.getBudget();
            if (column.equals(FValue.ABUDGET))
                return t.getAbudget();
        } catch (Exception e) {
            // a value that cannot be read (e.g. a non-numeric task number) sorts as missing
        }
        return null;
    }
}
