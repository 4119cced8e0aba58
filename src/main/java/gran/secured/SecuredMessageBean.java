/*
 * Wraps a cached message as a view for one session. The id and the task id are always kept; the
 * submitter, message type, time, hours and description are copied only when the session passes
 * the ACL check of the message's task and may view its messages. The submitter is kept as an id
 * and looked up on demand.
 */
package gran.secured;

import gran.app.adapter.AdapterManager;
import gran.app.session.SessionContext;
import gran.cache.Action;
import gran.cache.MessageCacheItem;
import gran.exception.GranException;

import java.sql.Timestamp;

public class SecuredMessageBean extends Secured {

    private String id;
    private String taskId;
    private String submitterId;
    private String mstatusId;
    private Timestamp time;
    private Double hrs;
    private String description;

    public SecuredMessageBean(MessageCacheItem m, SessionContext sec) throws GranException {
        sc = sec;
        id = m.getMessage().getId();
        taskId = m.getTask().getId();
        if (sc.allowedByACL(taskId) && sc.canAction(Action.viewMessage, taskId)) {
            submitterId = m.getSubmitter() != null ? m.getSubmitter().getId() : null;
            mstatusId = m.getMstatus() != null ? m.getMstatus().getId() : null;
            time = m.getDate();
            hrs = m.getHours();
            description = m.getDescription();
        }
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public Timestamp getTime() {
        return time;
    }

    public Double getHrs() {
        return hrs;
    }

    public String getSubmitterId() {
        return submitterId;
    }

    /**
     * The id of the message type (Mstatus).
     */
    public String getMstatusId() {
        return mstatusId;
    }

    public SecuredUserBean getSubmitter() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findUserById(sc.getId(), submitterId);
    }
}
