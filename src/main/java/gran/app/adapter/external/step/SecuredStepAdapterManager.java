package gran.app.adapter.external.step;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.app.task.MstatusHandlerResolutionListItem;
import gran.cache.Action;
import gran.cache.ActionCacheManager;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.exception.AccessDeniedException;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.model.Mstatus;
import gran.model.Resolution;
import gran.model.Status;
import gran.model.Task;
import gran.model.User;
import gran.secured.SecuredResolutionBean;
import gran.secured.SecuredTaskBean;
import gran.secured.SecuredUserBean;
import gran.tools.Logger;
import gran.tools.tree.OrderedTree;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

/**
 * Moves tasks through their workflow when messages are posted.
 * <p>
 * The message types (Mstatus) of a task are those of its category's workflow. A Transition
 * (mstatus, start, finish) says that a message of that type moves a task in status start to
 * status finish. A message type is available on a task when the task's status has a transition
 * for it, or when the type has no transition at all (such a message never moves a task). Only
 * users with ACL access and the createMessage right on the task may post messages; any of those
 * users who is active may become the task's handler.
 */
public class SecuredStepAdapterManager {

    private static transient Logger logger = new Logger("gran.app.adapter.external.step.SecuredStepAdapterManager");

    public SecuredStepAdapterManager() {
    }

    /**
     * Applies a message of the given type to the task: the status follows the type's transition
     * from the current status (none: unchanged; a finishing status sets the close date, another
     * one clears it), a given handler and resolution are set, and the update date is now.
     * @param handlerId new handler, or null/"" to keep the current one
     * @param resolutionId a resolution of the message type, or null/"" to keep the current one
     */
    public void step(String sessionId, String mstatusId, String taskId, String userId, String handlerId, String resolutionId) throws GranException {
        logger.call("step");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "step", "sessionId", sc);
        if (mstatusId == null)
            throw new InvalidParameterException(this.getClass(), "step", "mstatusId", sc);
        if (taskId == null)
            throw new InvalidParameterException(this.getClass(), "step", "taskId", sc);
        if (userId == null)
            throw new InvalidParameterException(this.getClass(), "step", "userId", sc);
        if (!userId.equals(sc.getUserId()) || !sc.allowedByACL(taskId) || !sc.canAction(Action.createMessage, taskId))
            throw new AccessDeniedException(this.getClass(), "step", sc);
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                Task task = (Task) sess.load(Task.class, taskId);
                Mstatus mstatus = (Mstatus) sess.load(Mstatus.class, mstatusId);
                String workflowId = task.getCategory().getWorkflow().getId();
                String statusId = task.getStatus() != null ? task.getStatus().getId() : null;
                if (!mstatus.getWorkflow().getId().equals(workflowId) || !isAvailable(sess, mstatusId, statusId))
                    throw new AccessDeniedException(this.getClass(), "step", sc);
                String finishId = getFinishStatusId(sess, mstatusId, statusId);
                Timestamp now = new Timestamp(System.currentTimeMillis());
                if (finishId != null && !finishId.equals(statusId)) {
                    Status finish = (Status) sess.load(Status.class, finishId);
                    task.setStatus(finish);
                    task.setClosedate(finish.getIsfinish() != null && finish.getIsfinish().intValue() == 1 ? now : null);
                }
                if (handlerId != null && handlerId.length() > 0)
                    task.setHandler((User) sess.load(User.class, handlerId));
                if (resolutionId != null && resolutionId.length() > 0) {
                    Resolution resolution = (Resolution) sess.load(Resolution.class, resolutionId);
                    if (resolution.getMstatus() == null || !resolution.getMstatus().getId().equals(mstatusId))
                        throw new InvalidParameterException(this.getClass(), "step", "resolutionId", sc);
                    task.setResolution(resolution);
                }
                task.setUpdatedate(now);
                sess.flush();
                tr.commit();
            } catch (Exception ex) {
                tr.rollback();
                throw ex;
            } finally {
                sess.close();
            }
            TaskCacheManager.getInstance().invalidateWhenUpdate(taskId);
        } catch (GranException e) {
            throw e;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * The users to tell about a change of the task: those with ACL access to it who may see
     * messages on it (for a message, mstatusId given) or the task itself (for a task update,
     * mstatusId null). Whether a mail goes out is then decided by each user's notifications.
     * @return SecuredUserBean objects
     */
    public ArrayList getAllowedMsgRecepientList(String sessionId, String taskId, String mstatusId) throws GranException {
        logger.call("getAllowedMsgRecepientList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "getAllowedMsgRecepientList", "sessionId", sc);
        if (taskId == null)
            throw new InvalidParameterException(this.getClass(), "getAllowedMsgRecepientList", "taskId", sc);
        if (!sc.allowedByACL(taskId))
            throw new AccessDeniedException(this.getClass(), "getAllowedMsgRecepientList", sc);
        TaskCacheItem tci = TaskCacheManager.getInstance().find(taskId);
        Action needed = mstatusId != null ? Action.viewMessage : Action.viewTask;
        ArrayList result = new ArrayList();
        for (Iterator it = tci.getAllowedUsers().iterator(); it.hasNext();) {
            String uid = (String) it.next();
            if (userCan(tci, uid, needed))
                result.add(new SecuredUserBean(uid, sc));
        }
        return result;
    }

    /**
     * The message types the session may post on the task now, each with the possible handlers
     * (user ids) and its resolutions. Empty without ACL access or the createMessage right.
     * @return MstatusHandlerResolutionListItem objects, ordered by name
     */
    public ArrayList getAvailableMstatusList(String sessionId, String taskId) throws GranException {
        logger.call("getAvailableMstatusList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "getAvailableMstatusList", "sessionId", sc);
        if (taskId == null)
            throw new InvalidParameterException(this.getClass(), "getAvailableMstatusList", "taskId", sc);
        ArrayList result = new ArrayList();
        if (!sc.allowedByACL(taskId) || !sc.canAction(Action.createMessage, taskId))
            return result;
        try {
            TaskCacheItem tci = TaskCacheManager.getInstance().find(taskId);
            Task task = tci.getTask();
            String statusId = task.getStatus() != null ? task.getStatus().getId() : null;
            ArrayList handlers = new ArrayList();
            for (Iterator it = tci.getAllowedUsers().iterator(); it.hasNext();) {
                String uid = (String) it.next();
                if (userCan(tci, uid, Action.createMessage) && AdapterManager.getInstance().getUserAdapterManager().getActive(uid))
                    handlers.add(uid);
            }
            ArrayList available = new ArrayList();
            ArrayList resolutions = new ArrayList();
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List mstatuses = sess.createQuery("from m in class gran.model.Mstatus where m.workflow=? order by m.name")
                        .setString(0, task.getCategory().getWorkflow().getId()).setCacheable(true).list();
                for (Iterator it = mstatuses.iterator(); it.hasNext();) {
                    Mstatus m = (Mstatus) it.next();
                    if (isAvailable(sess, m.getId(), statusId)) {
                        available.add(m);
                        resolutions.add(sess.createQuery("from r in class gran.model.Resolution where r.mstatus=? order by r.name")
                                .setString(0, m.getId()).setCacheable(true).list());
                    }
                }
            } finally {
                sess.close();
            }
            for (int i = 0; i < available.size(); i++) {
                Mstatus m = (Mstatus) available.get(i);
                ArrayList beans = new ArrayList();
                for (Iterator it = ((List) resolutions.get(i)).iterator(); it.hasNext();)
                    beans.add(new SecuredResolutionBean((Resolution) it.next(), sc));
                result.add(new MstatusHandlerResolutionListItem(m.getId(), m.getName(), m.isDefault(), new ArrayList(handlers), beans));
            }
            return result;
        } catch (GranException e) {
            throw e;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * @return the task's messages as SecuredMessageBean objects, in time order
     */
    public ArrayList getMessageList(String sessionId, String taskId) throws GranException {
        logger.call("getMessageList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "getMessageList", "sessionId", sc);
        if (taskId == null)
            throw new InvalidParameterException(this.getClass(), "getMessageList", "taskId", sc);
        if (!sc.canAction(Action.viewMessage, taskId))
            throw new AccessDeniedException(this.getClass(), "getMessageList", sc);
        return new SecuredTaskBean(taskId, sc).getMessages();
    }

    /**
     * @return true when the message type has a transition from the status, or none at all
     */
    private static boolean isAvailable(Session sess, String mstatusId, String statusId) throws Exception {
        List starts = sess.createQuery("select t.start.id from t in class gran.model.Transition where t.mstatus=?")
                .setString(0, mstatusId).setCacheable(true).list();
        return starts.isEmpty() || starts.contains(statusId);
    }

    /**
     * @return the status a message of the type moves a task in the status to, or null for none
     */
    private static String getFinishStatusId(Session sess, String mstatusId, String statusId) throws Exception {
        if (statusId == null)
            return null;
        List finishes = sess.createQuery("select t.finish.id from t in class gran.model.Transition where t.mstatus=? and t.start=? order by t.id")
                .setString(0, mstatusId).setString(1, statusId).setCacheable(true).list();
        return finishes.isEmpty() ? null : (String) finishes.get(0);
    }

    /**
     * @return true when one of the prstatuses the user acts with on the task grants the action
     */
    private static boolean userCan(TaskCacheItem tci, String userId, Action action) throws GranException {
        for (Iterator it = tci.getAllowedPrstatuses(userId).iterator(); it.hasNext();) {
            OrderedTree tree = ActionCacheManager.getInstance().getActions(it.next().toString());
            if (tree != null && tree.contains(action))
                return true;
        }
        return false;
    }
}
