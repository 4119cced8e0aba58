package gran.app.adapter.external.prstatus;

import gran.app.Config;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.model.Prstatus;
import gran.secured.SecuredPrstatusBean;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.sf.hibernate.Session;

/**
 * Reads the tree of personal statuses (Prstatus, each pointing at its parent). A user may give
 * other users only the statuses below his own one.
 */
public class SecuredPrstatusAdapterManager {

    private static transient Logger logger = new Logger("gran.app.adapter.external.prstatus.SecuredPrstatusAdapterManager");

    public SecuredPrstatusAdapterManager() {
    }

    /**
     * @param sessionId session of the caller
     * @param prstatusId the status whose descendants are listed
     * @return SecuredPrstatusBean objects of every status below prstatusId (children first, then
     * their children), without prstatusId itself
     */
    public ArrayList getAllChildrenPrstatusList(String sessionId, String prstatusId) throws GranException {
        logger.call("getAllChildrenPrstatusList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "getAllChildrenPrstatusList", "sessionId", sc);
        if (prstatusId == null)
            throw new InvalidParameterException(this.getClass(), "getAllChildrenPrstatusList", "prstatusId", sc);
        try {
            ArrayList found = new ArrayList();
            ArrayList seen = new ArrayList();
            seen.add(prstatusId);
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                LinkedList queue = new LinkedList();
                queue.add(prstatusId);
                while (!queue.isEmpty()) {
                    List children = sess.createQuery("from p in class gran.model.Prstatus where p.parent=? order by p.name")
                            .setString(0, (String) queue.removeFirst()).setCacheable(true).list();
                    for (Iterator it = children.iterator(); it.hasNext();) {
                        Prstatus p = (Prstatus) it.next();
                        // the seen list guards against a cycle in bad data
                        if (!seen.contains(p.getId())) {
                            seen.add(p.getId());
                            found.add(p);
                            queue.add(p.getId());
                        }
                    }
                }
            } finally {
                sess.close();
            }
            ArrayList result = new ArrayList();
            for (Iterator it = found.iterator(); it.hasNext();)
                result.add(new SecuredPrstatusBean((Prstatus) it.next(), sc));
            return result;
        } catch (GranException e) {
            throw e;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }
}
