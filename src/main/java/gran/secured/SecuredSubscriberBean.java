/*
 * Wraps a stored subscription as a view scoped to one session. The constructor always copies the
 * id, but copies the schedule and filter only when the session can see the task and the user check
 * passes; otherwise it blanks the user and task ids. The user, task and filter are kept as ids and
 * are looked up through the secured find adapter when asked for. getSOAP copies the stored fields
 * as they are into a SOAP SubscriberBean.
 */
package gran.secured;

import com.vallalio.soap.bean.SubscriberBean;

import gran.app.adapter.AdapterManager;
import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.Subscriber;

import java.sql.Timestamp;

public class SecuredSubscriberBean extends Secured implements Comparable {

    private String id;
    private long startdate;
    private long stopdate;
    private long nextrun;
    private Integer interval;
    private String userId;
    private String taskId;
    private String filterId;

    /**
     * Dates go through the inherited toMillis into long fields, and the getters turn them back
     * with toTimestamp.
     */
    public SecuredSubscriberBean(Subscriber sb, SessionContext secure) throws GranException {
        id = sb.getId();
        sc = secure;
        userId = sb.getUser() != null ? sb.getUser().getId() : null;
        taskId = sb.getTask() != null ? sb.getTask().getId() : null;
        // Both checks must pass. If they fail, the long dates stay at 0 and interval and filterId
        // stay null, so getSOAP sends those defaults.
        if (sc.taskOnSight(taskId) && sc.allowedByUser(userId)) {
            startdate = toMillis(sb.getStartdate());
            stopdate = toMillis(sb.getStopdate());
            nextrun = toMillis(sb.getNextrun());
            interval = sb.getInterval();
            filterId = sb.getFilter() != null ? sb.getFilter().getId() : null;
        } else {
            // Clearing the ids here means the related-object getters and getSOAP expose no ids
            // from a subscription the session may not see.
            userId = null;
            taskId = null;
        }


    }

    public String getId() {
        return id;
    }

    public Timestamp getStartdate() {
        return toTimestamp(startdate);
    }

    public Timestamp getStopdate() {
        return toTimestamp(stopdate);
    }

    public Timestamp getNextrun() {
        return toTimestamp(nextrun);
    }

    public Integer getInterval() {
        return interval;
    }

    /**
     * Looks up the stored id under the current session's id, so the returned user bean applies its
     * own permission checks; getTask and getFilter work the same way.
     */
    public SecuredUserBean getUser() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findUserById(getSecure().getId(), userId);
    }

    public SecuredTaskBean getTask() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findTaskById(getSecure().getId(), taskId);
    }

    public SecuredFilterBean getFilter() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findFilterById(getSecure().getId(), filterId);
    }

    public int compareTo(Object o) {
        return 0;
    }

    /**
     * Updating needs update rights on both the filter and the user. The filter is checked first,
     * and both are fetched fresh from the find adapter on each call.
     */
    public boolean canUpdate() throws GranException {

        return getFilter().canUpdate() && getUser().canUpdate();

    }

    public SubscriberBean getSOAP() {

        SubscriberBean bean = new SubscriberBean();
        bean.setFilterId(filterId);
        bean.setId(id);
        bean.setInterval(interval);
        bean.setNextrun(nextrun);
        bean.setStartdate(startdate);
        bean.setStopdate(stopdate);
        bean.setTaskId(taskId);
        bean.setUserId(userId);
        return bean;
    }

    public String getUserId() {
        return userId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getFilterId() {
        return filterId;
    }
}
