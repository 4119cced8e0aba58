/*
 * Each public lookup first calls context, which traces the call and refuses a null session id, and
 * only then looks at the object id. A null id therefore never shortens the session check. Task and
 * user lookups go to the singleton caches and require both the cache item and its wrapped model
 * object. The other lookups share one shape: ask the kernel find manager when the id is present,
 * then wrap any result with the session context. The class holds no state besides the static
 * logger, so a single instance can serve all callers.
 */
package gran.app.adapter.external.find;

import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.find.FindAdapterManager;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.model.Category;
import gran.model.EmailType;
import gran.model.Filter;
import gran.model.Priority;
import gran.model.Prstatus;
import gran.model.Report;
import gran.model.Resolution;
import gran.model.Script;
import gran.model.Status;
import gran.model.Workflow;
import gran.secured.SecuredCategoryBean;
import gran.secured.SecuredEmailTypeBean;
import gran.secured.SecuredFilterBean;
import gran.secured.SecuredPriorityBean;
import gran.secured.SecuredPrstatusBean;
import gran.secured.SecuredReportBean;
import gran.secured.SecuredResolutionBean;
import gran.secured.SecuredScriptBean;
import gran.secured.SecuredStatusBean;
import gran.secured.SecuredTaskBean;
import gran.secured.SecuredUserBean;
import gran.secured.SecuredWorkflowBean;
import gran.tools.Logger;

/**
 * Finds an object by id and returns it as a Secured bean built for the caller's session, so that
 * the bean shows only what the session may see. Every method needs a session id and answers null
 * for a null or unknown object id. Tasks and users come from their caches, the other objects from
 * the kernel find manager.
 */
public class SecuredFindAdapterManager {

    private static transient Logger logger = new Logger("gran.app.adapter.external.find.SecuredFindAdapterManager");

    public SecuredFindAdapterManager() {
    }

    /**
     * Traces the call and returns the session's context; a null session id is refused.
     */
    private SessionContext context(String sessionId, String method) throws GranException {
        // The call is traced before the session id is checked, so refused calls are logged as
        // well.
        logger.call(method);
        // The context is fetched before the null check so that the InvalidParameterException can
        // carry it. With a null session id that context may itself be null.
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), method, "sessionId", sc);
        return sc;
    }

    /**
     * The kernel manager is looked up from the AdapterManager singleton on every call instead of
     * being held in a field.
     */
    private FindAdapterManager kernel() {
        return AdapterManager.getInstance().getFindAdapterManager();
    }

    public SecuredTaskBean findTaskById(String sessionId, String id) throws GranException {
        // The context must be obtained before the id check, so a null session id fails even when
        // id is also null.
        SessionContext sc = context(sessionId, "findTaskById");
        if (id == null)
            return null;
        // The task comes from the cache, not from the kernel find manager.
        TaskCacheItem tci = TaskCacheManager.getInstance().find(id);
        // A cache item that holds no task is reported as null, the same as an unknown id.
        return tci != null && tci.getTask() != null ? new SecuredTaskBean(tci, sc) : null;
    }

    public SecuredUserBean findUserById(String sessionId, String id) throws GranException {
        SessionContext sc = context(sessionId, "findUserById");
        if (id == null)
            return null;
        // The user cache is used only to prove the user exists; the item itself is not passed on.
        UserCacheItem uci = UserCacheManager.getInstance().find(id);
        // The bean is built from the id and the session, not from the cache item found above.
        return uci != null && uci.getUser() != null ? new SecuredUserBean(id, sc) : null;
    }

    public SecuredCategoryBean findCategoryById(String sessionId, String id) throws GranException {
        SessionContext sc = context(sessionId, "findCategoryById");
        // A null id skips the kernel call entirely. For example, findCategoryById(s, null) returns
        // null after the session check without touching the kernel.
        Category o = id != null ? kernel().findCategoryById(id) : null;
        return o != null ? new SecuredCategoryBean(o, sc) : null;
    }

    public SecuredStatusBean findStatusById(String sessionId, String id) throws GranException {
        SessionContext sc = context(sessionId, "findStatusById");
        Status o = id != null ? kernel().findStatusById(id) : null;
        return o != null ? new SecuredStatusBean(o, sc) : null;
    }

    public SecuredResolutionBean findResolutionById(String sessionId, String id) throws GranException {
        SessionContext sc = context(sessionId, "findResolutionById");
        Resolution o = id != null ? kernel().findResolutionById(id) : null;
        return o != null ? new SecuredResolutionBean(o, sc) : null;
    }

    public SecuredPriorityBean findPriorityById(String sessionId, String id) throws GranException {
        SessionContext sc = context(sessionId, "findPriorityById");
        Priority o = id != null ? kernel().findPriorityById(id) : null;
        return o != null ? new SecuredPriorityBean(o, sc) : null;
    }

    public SecuredWorkflowBean findWorkflowById(String sessionId, String id) throws GranException {
        SessionContext sc = context(sessionId, "findWorkflowById");
        Workflow o = id != null ? kernel().findWorkflowById(id) : null;
        return o != null ? new SecuredWorkflowBean(o, sc) : null;
    }

    public SecuredPrstatusBean findPrstatusById(String sessionId, String id) throws GranException {
        SessionContext sc = context(sessionId, "findPrstatusById");
        Prstatus o = id != null ? kernel().findPrstatusById(id) : null;
        return o != null ? new SecuredPrstatusBean(o, sc) : null;
    }

    public SecuredFilterBean findFilterById(String sessionId, String id) throws GranException {
        SessionContext sc = context(sessionId, "findFilterById");
        // Any filter the kernel returns is wrapped, whatever the session may see. The bean, not
        // this method, decides what is shown.
        Filter o = id != null ? kernel().findFilterById(id) : null;
        return o != null ? new SecuredFilterBean(o, sc) : null;
    }

    public SecuredReportBean findReportById(String sessionId, String id) throws GranException {
        SessionContext sc = context(sessionId, "findReportById");
        Report o = id != null ? kernel().findReportById(id) : null;
        return o != null ? new SecuredReportBean(o, sc) : null;
    }

    public SecuredScriptBean findScriptById(String sessionId, String id) throws GranException {
        SessionContext sc = context(sessionId, "findScriptById");
        Script o = id != null ? kernel().findScriptById(id) : null;
        return o != null ? new SecuredScriptBean(o, sc) : null;
    }

    public SecuredEmailTypeBean findEmailTypeById(String sessionId, String id) throws GranException {
        SessionContext sc = context(sessionId, "findEmailTypeById");
        EmailType o = id != null ? kernel().findEmailTypeById(id) : null;
        return o != null ? new SecuredEmailTypeBean(o, sc) : null;
    }
}
