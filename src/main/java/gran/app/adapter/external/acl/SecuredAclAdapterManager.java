package gran.app.adapter.external.acl;

import gran.app.adapter.AdapterManager;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.Action;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.tools.Logger;

/**
 * Checks and grants access of users to tasks (ACL entries). An entry on a task gives access to
 * the task and every task below it.
 */
public class SecuredAclAdapterManager {

    private static transient Logger logger = new Logger("gran.app.adapter.external.acl.SecuredAclAdapterManager");

    public SecuredAclAdapterManager() {
    }

    /**
     * @return true when the user has an ACL entry on the task or on one of its ancestors
     */
    public boolean isAllowed(String sessionId, String taskId, String userId) throws GranException {
        logger.call("isAllowed");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "isAllowed", "sessionId", sc);
        if (taskId == null)
            throw new InvalidParameterException(this.getClass(), "isAllowed", "taskId", sc);
        if (userId == null)
            throw new InvalidParameterException(this.getClass(), "isAllowed", "userId", sc);
        return TaskCacheManager.getInstance().find(taskId).hasAccess(userId);
    }

    /**
     * Gives the user access to the task with the user's own prstatus; the session user becomes
     * the entry's owner. Only a session with access to the task and the createAccessControl right
     * on it may do so; otherwise nothing is created and null is returned, which callers take as
     * "not granted".
     * @return id of the new ACL entry, or null when the session may not create it
     */
    public String createAcl(String sessionId, String taskId, String userId) throws GranException {
        logger.call("createAcl");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "createAcl", "sessionId", sc);
        if (taskId == null)
            throw new InvalidParameterException(this.getClass(), "createAcl", "taskId", sc);
        if (userId == null)
            throw new InvalidParameterException(this.getClass(), "createAcl", "userId", sc);
        if (!sc.allowedByACL(taskId) || !sc.canAction(Action.createAccessControl, taskId))
            return null;
        return AdapterManager.getInstance().getAclAdapterManager().createAcl(taskId, userId, sc.getUserId());
    }
}
