/*
 * Represents a UDF whose source is a task, scoped to one session. Whether the session can see that
 * task decides whether init fills the inherited fields. The task is looked up on demand to decide
 * updatability.
 */
package gran.secured;

import gran.app.adapter.AdapterManager;
import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.Udf;

public class SecuredTaskUDFBean extends SecuredUDFBean {
    protected String taskid;

    /**
     * When the owning task is not visible, the source and task ids are cleared and init is
     * skipped; udfId is still set.
     */
    public SecuredTaskUDFBean(Udf u, SessionContext sc) throws GranException {
        udfId = u.getId();
        this.sc = sc;
        udfSourceId = u.getUdfsource().getId();
        taskid = u.getUdfsource().getTask().getId();
        if (sc.taskOnSight(taskid)) {
            init(u);
        } else {
            udfSourceId = null;
            taskid = null;
        }
    }

    /**
     * Update rights follow the owning task, which is looked up by the stored task id under this
     * session.
     */
    public boolean canUpdate() throws GranException {
        return getTask().canUpdate();
    }


    public SecuredTaskBean getTask() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findTaskById(sc.getId(), taskid);
    }

    public String getTaskId() {
        return taskid;
    }
}
