package gran.app;

import gran.app.adapter.AdapterManager;
import gran.exception.GranException;
import gran.model.Priority;
import gran.secured.SecuredPriorityBean;
import gran.tools.Logger;

import java.util.List;

import net.sf.hibernate.Session;

/**
 * Default values that depend on the data.
 */
public class Defaults {

    private static transient Logger log = new Logger("gran.app.Defaults");

    /**
     * The default priority of a workflow: its first priority with def=1.
     * @param sessionId session of the caller
     * @param workflowId id of the workflow
     * @return the priority as the session sees it, or null when the workflow has no default
     */
    public static SecuredPriorityBean getPriority(String sessionId, String workflowId) throws GranException {
        log.call("getPriority");
        try {
            String priorityId = null;
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List col = sess.createQuery("from p in class gran.model.Priority where p.workflow=? and p.def=1")
                        .setString(0, workflowId)
                        .setCacheable(true)
                        .list();
                if (col != null && !col.isEmpty())
                    priorityId = ((Priority) col.get(0)).getId();
            } finally {
                sess.close();
            }
            if (priorityId == null)
                return null;
            return AdapterManager.getInstance().getSecuredFindAdapterManager().findPriorityById(sessionId, priorityId);
        } catch (GranException e) {
            throw e;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }
}
