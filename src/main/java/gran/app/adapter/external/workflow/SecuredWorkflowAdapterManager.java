package gran.app.adapter.external.workflow;

import gran.app.Config;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.model.Priority;
import gran.secured.SecuredPriorityBean;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;

/**
 * Reads the parts of a workflow that tasks and messages need: the status a new task starts in
 * and the priorities a task of the workflow can get.
 */
public class SecuredWorkflowAdapterManager {

    private static transient Logger logger = new Logger("gran.app.adapter.external.workflow.SecuredWorkflowAdapterManager");

    public SecuredWorkflowAdapterManager() {
    }

    /**
     * @param sessionId session of the caller
     * @param workflowId workflow id
     * @return id of the workflow's first status marked isstart=1, or null when it has none
     */
    public String getStartStatusId(String sessionId, String workflowId) throws GranException {
        logger.call("getStartStatusId");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "getStartStatusId", "sessionId", sc);
        if (workflowId == null)
            throw new InvalidParameterException(this.getClass(), "getStartStatusId", "workflowId", sc);
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List ids = sess.createQuery("select s.id from s in class gran.model.Status where s.workflow=? and s.isstart=1 order by s.name")
                        .setString(0, workflowId).setCacheable(true).list();
                return ids.isEmpty() ? null : (String) ids.get(0);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * @param sessionId session of the caller
     * @param workflowId workflow id
     * @return SecuredPriorityBean objects of the workflow's priorities, ordered by name
     */
    public ArrayList getPriorityList(String sessionId, String workflowId) throws GranException {
        logger.call("getPriorityList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "getPriorityList", "sessionId", sc);
        if (workflowId == null)
            throw new InvalidParameterException(this.getClass(), "getPriorityList", "workflowId", sc);
        try {
            List priorities;
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                priorities = sess.createQuery("from p in class gran.model.Priority where p.workflow=? order by p.name")
                        .setString(0, workflowId).setCacheable(true).list();
            } finally {
                sess.close();
            }
            ArrayList result = new ArrayList();
            for (Iterator it = priorities.iterator(); it.hasNext();)
                result.add(new SecuredPriorityBean((Priority) it.next(), sc));
            return result;
        } catch (GranException e) {
            throw e;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }
}
