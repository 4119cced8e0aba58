/*
 * Wraps a stored report as a view for one session. A report is visible when its task is on sight
 * of the session and it is public (priv other than 1) or owned by the session's user; otherwise
 * only the id is kept and the report type is 0, which matches no report kind. The filter and the
 * task are kept as ids and looked up on demand.
 */
package gran.secured;

import gran.app.adapter.AdapterManager;
import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.Report;

public class SecuredReportBean extends Secured {

    private String id;
    private String name;
    private int rtype;
    private String rtypeName;
    private String filterId;
    private String taskId;

    /**
     * The report, its filter, owner and report type must be initialized, as the callers do. The
     * report type ids are the numbers 1 to 4.
     */
    public SecuredReportBean(Report r, SessionContext sec) throws GranException {
        sc = sec;
        id = r.getId();
        String task = r.getTask() != null ? r.getTask().getId() : null;
        String owner = r.getOwner() != null ? r.getOwner().getId() : null;
        boolean priv = r.getPriv() != null && r.getPriv().intValue() == 1;
        if (task != null && sc.taskOnSight(task) && (!priv || sc.getUserId().equals(owner))) {
            taskId = task;
            name = r.getName();
            filterId = r.getFilter() != null ? r.getFilter().getId() : null;
            if (r.getRtype() != null) {
                rtype = Integer.parseInt(r.getRtype().getId());
                rtypeName = r.getRtype().getName();
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * 1 list, 2 detailed, 3 distribution, 4 money report; 0 when hidden.
     */
    public int getRtype() {
        return rtype;
    }

    public String getRtypeName() {
        return rtypeName;
    }

    public SecuredFilterBean getFilter() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findFilterById(sc.getId(), filterId);
    }

    public SecuredTaskBean getTask() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findTaskById(sc.getId(), taskId);
    }
}
