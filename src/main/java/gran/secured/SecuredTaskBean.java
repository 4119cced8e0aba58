/*
 * Wraps a cached task as a view filtered by one session's permissions. The main constructor copies
 * fields from the cached task only as far as the session's task visibility, its ACL check and one
 * view action per field allow, and leaves the rest null. Related objects are kept as ids and
 * looked up on demand through the secured find adapter with the session id. Counts, children,
 * messages, UDFs, links and formatted budgets are read again from TaskCacheManager by id, each
 * gated on onSight, on allowedByAcl or on a copied field being non-null. getSOAP flattens the
 * filtered state into a SOAP TaskBean.
 */
package gran.secured;

import com.vallalio.soap.bean.TaskBean;

import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.udf.UDFValue;
import gran.app.session.SessionContext;
import gran.cache.Action;
import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;
import gran.model.Task;
import gran.model.Udf;
import gran.tools.BaseWrapper;
import gran.tools.Logger;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SecuredTaskBean extends Secured implements Comparable {

    private static transient Logger logger = new Logger(SecuredTaskBean.class);

    private String id;
    private Double abudget;
    private Double budget;
    private Timestamp closedate;
    private Timestamp deadline;
    private String description;
    private String name;
    private String nameCutted;
    private String number;
    private String shortname;
    private Timestamp submitdate;
    private Timestamp updatedate;
    public String categoryId;
    private String statusId;
    private Integer finishStatus;
    private String resolutionId;
    private String priorityId;
    private String submitterId;
    private String handlerId;
    private String parentId;
    private String workflowId;
    /**
     * These flags store the two access checks made at construction, and later methods use them as
     * gates. A bean built by the no-argument or the taskid-only constructor keeps both false.
     */
    private boolean allowedByAcl = false;
    private boolean onSight = false;

    /**
     * The pattern "#" prints an integer without grouping or fraction digits; getTaskNumber uses
     * it.
     */
    private static NumberFormat numberFormat = new DecimalFormat("#");

    public SecuredTaskBean() {
    }

    /**
     * Access is checked in two tiers. taskOnSight gates the basic identity fields; inside that,
     * allowedByACL gates submitter, handler and the fields that each need their own view action.
     * Any field whose check fails stays null.
     */
    public SecuredTaskBean(TaskCacheItem task, SessionContext sec) throws GranException {
        logger.call("SecuredTaskBean");
        id = task.getTask().getId();
        sc = sec;
        Task t = task.getTask();
        // The assignment inside the condition stores the visibility result in onSight for the
        // count, budget and deadline methods.
        if (onSight = sec.taskOnSight(id)) {
            name = t.getName();
            shortname = t.getShortname();
            nameCutted = t.getTaskNameCutted();
            number = t.getNumber();
            categoryId = t.getCategory() != null ? t.getCategory().getId() : null;
            workflowId = t.getCategory() != null && t.getCategory().getWorkflow() != null ? t.getCategory().getWorkflow().getId() : null;
            statusId = t.getStatus() != null ? t.getStatus().getId() : null;
            // With no status, finishStatus is 0, which isOvertime treats as not finished.
            finishStatus = (t.getStatus() != null) ? t.getStatus().getIsfinish() : new Integer(0);
            parentId = t.getParent() != null ? t.getParent().getId() : null;

            // The result is kept in allowedByAcl, which later gates children, messages, message
            // count, subtasks and attachments.
            if (allowedByAcl = sc.allowedByACL(id)) {
                if (sc.canAction(Action.viewTaskResolution, id))
                    resolutionId = (getSecure().canAction(Action.viewTaskResolution, id) && t.getResolution() != null) ? t.getResolution().getId() : null;

                if (sc.canAction(Action.viewTaskPriority, id))
                    priorityId = (t.getPriority() != null && getSecure().canAction(Action.viewTaskPriority, id)) ? t.getPriority().getId() : null;

                submitterId = t.getSubmitter() != null ? t.getSubmitter().getId() : null;
                handlerId = t.getHandler() != null ? t.getHandler().getId() : null;

                description = sc.canAction(Action.viewTaskDescription, id) ? task.getDescription() : null;

                abudget = sc.canAction(Action.viewTaskActualBudget, id) ? t.getAbudget() : null;
                budget = sc.canAction(Action.viewTaskBudget, id) ? t.getBudget() : null;
                closedate = sc.canAction(Action.viewTaskCloseDate, id) ? t.getClosedate() : null;
                deadline = sc.canAction(Action.viewTaskDeadline, id) ? t.getDeadline() : null;
                submitdate = sc.canAction(Action.viewTaskSubmitDate, id) ? t.getSubmitdate() : null;
                updatedate = sc.canAction(Action.viewTaskLastUpdated, id) ? t.getUpdatedate() : null;
            }

        }
    }

    /**
     * Finds the task in the cache by id and hands it to the main constructor.
     */
    public SecuredTaskBean(String taskid, SessionContext sec) throws GranException {
        this(TaskCacheManager.getInstance().find(taskid), sec);
    }

    /**
     * Builds a bean with no session that holds only the id and the three names; sc stays null and
     * both flags stay false. Methods that go through sc, such as the related-object getters and
     * the UDF methods, need a bean built with a session.
     */
    public SecuredTaskBean(String taskid) throws GranException {
        TaskCacheItem tci = TaskCacheManager.getInstance().find(taskid);
        id = taskid;
        sc = null;
        name = tci.getTask().getName();
        shortname = tci.getTask().getShortname();
        nameCutted = tci.getTaskNameCutted();
    }


    /**
     * Looks up the stored id under this session's id, so the returned bean is permission-filtered
     * in turn. The getters below for status, resolution, priority, users, parent and workflow
     * follow the same pattern.
     */
    public SecuredCategoryBean getCategory() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findCategoryById(sc.getId(), categoryId);

    }

    public SecuredStatusBean getStatus() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findStatusById(sc.getId(), statusId);
    }

    public SecuredResolutionBean getResolution() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findResolutionById(sc.getId(), resolutionId);
    }

    public SecuredPriorityBean getPriority() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findPriorityById(sc.getId(), priorityId);
    }

    public SecuredUserBean getSubmitter() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findUserById(sc.getId(), submitterId);
    }

    public SecuredUserBean getHandler() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findUserById(sc.getId(), handlerId);
    }

    public SecuredTaskBean getParent() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findTaskById(sc.getId(), parentId);
    }

    public SecuredWorkflowBean getWorkflow() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findWorkflowById(sc.getId(), workflowId);
    }


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }


    public String getShortname() {
        return shortname;
    }

    public Timestamp getSubmitdate() {
        return submitdate;
    }

    public Timestamp getUpdatedate() {
        return updatedate;
    }

    public Timestamp getClosedate() {
        return closedate;
    }

    public String getDescription() throws GranException {
        return description;
    }

    public Double getAbudget() throws GranException {
        return abudget;
    }

    public Double getBudget() throws GranException {
        return budget;
    }

    public Timestamp getDeadline() throws GranException {
        return deadline;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Passes both ids and names to the inherited compare. The argument must be a SecuredTaskBean,
     * or the cast throws ClassCastException.
     */
    public int compareTo(Object o) {
        SecuredTaskBean m = (SecuredTaskBean) o;
        return compare(id, name, m.getId(), m.getName());
    }


    /**
     * The copied description serves only as the permission gate; the parsed text itself comes from
     * the cache item.
     */
    public String getWikiParsedDescription() throws GranException {

        return (description != null) ? TaskCacheManager.getInstance().find(id).getWikiParsedDescription() : null;
    }

    /**
     * The shortened parsed text is built for the session's locale.
     */
    public String getShortWikiParsedDescription() throws GranException {

        return (description != null) ? TaskCacheManager.getInstance().find(id).getShortWikiParsedDescription(sc.getLocale()) : null;
    }

    /**
     * A non-null abudget means viewTaskActualBudget was granted; the value returned is the cache's
     * current actual budget.
     */
    public Double getActualBudget() throws GranException {

        return (abudget != null) ? TaskCacheManager.getInstance().find(id).getActualBudget() : null;
    }

    public Integer getMessageCount() throws GranException {

        return allowedByAcl ? TaskCacheManager.getInstance().find(id).getMessageCount() : null;
    }

    /**
     * The gate is the copied updatedate, but the value returned is the cache's last update date.
     */
    public Timestamp getUpdateDate() throws GranException {

        return (updatedate != null) ? TaskCacheManager.getInstance().find(id).getLastUpdateDate() : null;
    }

    public Integer getChildrenCount() throws GranException {

        return onSight ? new Integer(TaskCacheManager.getInstance().find(id).getChildrenCount()) : null;
    }

    /**
     * Each child id from the cache is wrapped in a new session-checked bean, so every child
     * applies its own visibility. The result is an empty list, never null, when the ACL check
     * failed or there are no children.
     */
    public ArrayList getChildren() throws GranException {
        ArrayList l = new ArrayList();
        if (allowedByAcl) {
            ArrayList children = TaskCacheManager.getInstance().find(id).getChildren();
            if (children != null) {
                Iterator it = children.iterator();
                while (it.hasNext()) {
                    l.add(new SecuredTaskBean(TaskCacheManager.getInstance().find((String) it.next()), getSecure()));
                }
            }
        }
        return l;
    }

    /**
     * Each cached message is wrapped in a session-bound SecuredMessageBean. The result is an empty
     * list when the ACL check failed.
     */
    public ArrayList getMessages() throws GranException {
        ArrayList l = new ArrayList();
        if (allowedByAcl) {
            ArrayList messages = TaskCacheManager.getInstance().find(id).getMessages();
            if (messages != null) {
                Iterator it = messages.iterator();
                while (it.hasNext()) {
                    l.add(new SecuredMessageBean((MessageCacheItem) it.next(), getSecure()));
                }
            }
        }
        return l;
    }

    public Integer getTotalChildrenCount() throws GranException {

        return onSight ? TaskCacheManager.getInstance().find(id).getTotalChildrenCount() : null;
    }

    /**
     * Budgets of 0.001 or less count as none; for example, 0.0005 gives false and 2.5 gives true.
     */
    public boolean hasBudget() throws GranException {
        return onSight && budget != null && budget.floatValue() > 0.001F;
    }


    public boolean hasTime() throws GranException {
        return onSight && deadline != null;
    }


    /**
     * Compares the cache's actual budget with the planned budget, and uses the copied abudget only
     * as a permission gate. For example, budget 10 with actual 12 gives true. A GranException from
     * the cache is printed and reported as false.
     */
    public boolean isOverbudget() {
        try {
            return onSight && budget != null && abudget != null && budget.floatValue() > 0.001F && getActualBudget().floatValue() > budget.floatValue();
        } catch (GranException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A task is overtime when its deadline has passed and its status isfinish flag is not 1. For
     * example, a deadline of yesterday gives true with finishStatus 0 and false with 1.
     */
    public boolean isOvertime() throws GranException {
        return onSight && deadline != null && finishStatus != null && finishStatus.intValue() != 1 && deadline.before(new Timestamp(System.currentTimeMillis()));

    }

    /**
     * Returns an empty string, not null, when the budget is hidden; getActualBudgetFmt below also
     * passes the session locale.
     */
    public String getBudgetFmt(String format) throws GranException {
        return budget != null ? TaskCacheManager.getInstance().find(id).getBudgetFmt(format) : "";
    }

    public String getActualBudgetFmt(String format) throws GranException {
        return abudget != null ? TaskCacheManager.getInstance().find(id).getActualBudgetFmt(getSecure().getLocale(), format) : "";
    }


    /**
     * The cache item builds the link from the two permission results checked here.
     */
    public String getLink(String prefix) throws GranException {
        return TaskCacheManager.getInstance().find(id).getLink(prefix, getSecure().canAction(Action.viewTask, id), getSecure().canAction(Action.viewMessage, id));
    }

    public boolean hasSubtasks() throws GranException {
        return allowedByAcl && TaskCacheManager.getInstance().find(id).hasSubtasks();
    }

    /**
     * Priority order: overbudget, then overtime, then having a budget, then having a deadline. A
     * task that is both overbudget and overtime yields bdgover.
     */
    public String getArrowId() throws GranException {
        if (isOverbudget()) return "bdgover";
        else if (isOvertime()) return "timeover";
        else if (hasBudget()) return "bdg";
        else if (hasTime()) return "time";
        else return "normal";

    }

    /**
     * Any exception, including a failed cache lookup, is turned into null; the other link getters
     * below behave the same.
     */
    public String getTaskLink() {
        try {
            return TaskCacheManager.getInstance().find(id).getTaskLink();
        } catch (Exception e) {
            return null;
        }
    }

    public String getMessagesLink() {
        try {
            return TaskCacheManager.getInstance().find(id).getMessagesLink();
        } catch (Exception e) {
            return null;
        }
    }

    public String getSubtasksLink() {
        try {
            return TaskCacheManager.getInstance().find(id).getSubtasksLink();
        } catch (Exception e) {
            return null;
        }
    }

    public String getUploadLink() {
        try {
            return TaskCacheManager.getInstance().find(id).getUploadLink();
        } catch (Exception e) {
            return null;
        }
    }

    private NumberFormat getNumberFormat() {
        return numberFormat;
    }

    /**
     * Parses number as an integer and reformats it with "#", so "0042" becomes "42". A null or
     * empty number gives an empty string.
     */
    public String getTaskNumber() {
        if (number != null && !number.equals(""))
            return getNumberFormat().format(new Integer(number).longValue());
        else return "";
    }

    /**
     * Keeps the cache map's keys and wraps each value for this session. Returns an empty map when
     * viewTaskUdf is denied.
     */
    public HashMap getUDFValues() throws GranException {
        logger.call("getUDFValues called, " + id);
        HashMap h = new HashMap();
        if (sc.canAction(Action.viewTaskUdf, id)) {
            HashMap old = TaskCacheManager.getInstance().find(id).getUDFValues();
            Iterator it = old.keySet().iterator();
            while (it.hasNext()) {
                Object key = it.next();
                UDFValue u = (UDFValue) old.get(key);
                h.put(key, new SecuredUDFValueBean(u, sc));
            }
        }
        return h;
    }

    /**
     * Needs viewTaskCustomization; each cached Udf is wrapped as a task UDF bean.
     */
    public ArrayList getCurrentTaskUDFs() throws GranException {
        logger.call("getCurrentTaskUDFs called, " + id);
        ArrayList c = new ArrayList();
        if (sc.canAction(Action.viewTaskCustomization, id)) {
            ArrayList u = TaskCacheManager.getInstance().find(id).getCurrentTaskUDFs();
            if (u != null) for (Iterator iterator = u.iterator(); iterator.hasNext();) {
                Udf udf = (Udf) iterator.next();
                c.add(new SecuredTaskUDFBean(udf, sc));
            }
        }
        return c;
    }

    /**
     * A UDF whose source has a task is wrapped as a task UDF; otherwise it is wrapped as a
     * workflow UDF.
     */
    public ArrayList getUDFs() throws GranException {
        logger.call("getUDFs called, " + id);
        ArrayList c = new ArrayList();
        if (sc.canAction(Action.viewTaskUdf, id)) {

            ArrayList udfs = TaskCacheManager.getInstance().find(id).getUDFs();
            if (udfs != null) for (Iterator iterator = udfs.iterator(); iterator.hasNext();) {
                Udf u = (Udf) iterator.next();
                if (u.getUdfsource().getTask() != null) c.add(new SecuredTaskUDFBean(u, sc));
                else c.add(new SecuredWorkflowUDFBean(u, sc));
            }
        }
        return c;
    }


    /**
     * Re-keys the cached values by their UDF id, whatever keys the cache map used. Returns an
     * empty map when the task is not visible.
     */
    public HashMap getFilterUDFValues() throws GranException {
        HashMap r = new HashMap();
        if (onSight) {
            HashMap h = TaskCacheManager.getInstance().find(id).getFilterUDFValues();
            for (Iterator iterator = h.values().iterator(); iterator.hasNext();) {
                UDFValue u = (UDFValue) iterator.next();
                r.put(u.getUdf().getId(), new SecuredUDFValueBean(u, getSecure()));

            }
        }
        return r;
    }

    /**
     * Re-keys the cache's visible values by UDF id and wraps each one for this session.
     */
    public HashMap getVisibleUDFValues() throws GranException {
        HashMap h = TaskCacheManager.getInstance().find(id).getVisibleUDFValues();
        HashMap r = new HashMap();
        for (Iterator iterator = h.values().iterator(); iterator.hasNext();) {
            UDFValue u = (UDFValue) iterator.next();
            r.put(u.getUdf().getId(), new SecuredUDFValueBean(u, getSecure()));
        }
        return r;
    }


    public String getTaskNameCutted() {
        return nameCutted;
    }


    /**
     * Appends each name in the order the chain is returned, each with " => " before it; for
     * example, the chain Root, Sub gives " => Root => Sub".
     */
    public String getTextTaskPath() throws GranException {
        StringBuffer pathBuf = new StringBuffer();
        Iterator taskIterator = AdapterManager.getInstance().getSecuredTaskAdapterManager().getTaskChain(sc.getId(), null, id).iterator();
        while (taskIterator.hasNext()) {
            SecuredTaskBean item = (SecuredTaskBean) taskIterator.next();
            pathBuf.append(" => " + item.getName());
        }
        return pathBuf.toString();
    }


    /**
     * Returns null, not an empty list, when the ACL or viewUploads check fails.
     */
    public ArrayList getAttachments() throws GranException {


        return allowedByAcl && sc.canAction(Action.viewUploads, id) ? TaskCacheManager.getInstance().find(id).getAttachments() : null;
    }

    public boolean hasAttachments() throws GranException {


        return allowedByAcl && sc.canAction(Action.viewUploads, id) && !TaskCacheManager.getInstance().find(id).getAttachments().isEmpty();
    }

    /**
     * Like getBudgetMinutes, it returns null when the budget is hidden and otherwise the cache's
     * formatted value.
     */
    public String getBudgetHours() throws GranException {
        return budget != null ? TaskCacheManager.getInstance().find(id).getBudgetHours() : null;
    }

    public String getBudgetMinutes() throws GranException {
        return budget != null ? TaskCacheManager.getInstance().find(id).getBudgetMinutes() : null;
    }

    /**
     * Orders tasks by cut name and breaks ties by appending each id. The ids compare as strings,
     * so "Fix"+"12" sorts before "Fix"+"9". Arguments that are not task beans compare as equal.
     */
    public static java.util.Comparator getShortNameComparator() {
        return new java.util.Comparator() {
            public int compare(Object o1, Object o2) {

                if (o1 instanceof SecuredTaskBean && o2 instanceof SecuredTaskBean) {

                    SecuredTaskBean t1 = (SecuredTaskBean) o1;
                    SecuredTaskBean t2 = (SecuredTaskBean) o2;

                    String tnk1 = t1.getTaskNameCutted();
                    String tnk2 = t2.getTaskNameCutted();

                    int i = tnk1.compareTo(tnk2);
                    if (i == 0) return (tnk1 + t1.id).compareTo(tnk2 + t2.id);

                    else return i;
                } else return 0;
            }
        };
    }

    /**
     * The hash uses only the id.
     */
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Update rights follow the session's ACL check on this task alone.
     */
    public boolean canUpdate() throws GranException {

        return getSecure().allowedByACL(getId());

    }

    /**
     * Missing or hidden dates become -1, and text fields pass through BaseWrapper.decodeString. Id
     * fields are copied as they are, so hidden ones arrive as null.
     */
    public TaskBean getSOAP() throws GranException {
        TaskBean bean = new TaskBean();
        bean.setAbudget(abudget);
        bean.setBudget(budget);
        bean.setCategoryId(categoryId);
        bean.setClosedate(closedate != null ? closedate.getTime() : -1);
        bean.setDeadline(deadline != null ? deadline.getTime() : -1);
        bean.setDescription(BaseWrapper.decodeString(description));
        bean.setHandlerId(handlerId);
        bean.setId(id);
        bean.setName(BaseWrapper.decodeString(name));
        bean.setNameCutted(BaseWrapper.decodeString(nameCutted));
        bean.setNumber(number);
        bean.setParentId(parentId);
        bean.setPriorityId(priorityId);
        bean.setResolutionId(resolutionId);
        bean.setShortname(BaseWrapper.decodeString(shortname));
        bean.setStatusId(statusId);
        bean.setSubmitdate(submitdate != null ? submitdate.getTime() : -1);
        bean.setSubmitterId(submitterId);
        bean.setUpdatedate(updatedate != null ? updatedate.getTime() : -1);
        bean.setWorkflowId(workflowId);
        return bean;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getStatusId() {
        return statusId;
    }

    public String getResolutionId() {
        return resolutionId;
    }

    public String getPriorityId() {
        return priorityId;
    }

    public String getSubmitterId() {
        return submitterId;
    }

    public String getHandlerId() {
        return handlerId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getWorkflowId() {
        return workflowId;
    }
}
