/*
 * Entry point for email type operations. Each public method rejects null arguments and then calls
 * the matching Impl method on every adapter in the list given to the constructor, in list order.
 * Update, delete and setTemplate first look the type up through the secured find adapter manager
 * and throw AccessDeniedException when allowedByUser rejects the type's owner. Create and copy do
 * no such check. For methods that return a value, only the last adapter's return value comes back,
 * so the order of the list decides which adapter's answer wins.
 */
package gran.app.adapter.external.emailtype;

import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.SecuredEmailTypeAdapter;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.exception.AccessDeniedException;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.secured.SecuredEmailTypeBean;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class SecuredEmailTypeAdapterManager {

    /**
     * Each public method logs its own name through call on entry.
     */
    private static transient Logger logger = new Logger("SecuredEmailTypeAdapterManager");
    /**
     * Kept as passed in, without a copy; its order is the order in which adapters run.
     */
    private ArrayList adapterList = null;

    /**
     * The list's elements must be SecuredEmailTypeAdapter instances, since every method casts each
     * element to that type.
     */
    public SecuredEmailTypeAdapterManager(ArrayList adapters) {
        adapterList = adapters;
    }

    public String createEmailType(String sessionId, String name, String type) throws GranException {
        logger.call("createEmailType");

        // The context is looked up before the sessionId check so every InvalidParameterException
        // can be built with it.
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "createEmailType", "sessionId", sc);
        if (name == null)
            throw new InvalidParameterException(this.getClass(), "createEmailType", "name", sc);
        if (type == null)
            throw new InvalidParameterException(this.getClass(), "createEmailType", "type", sc);

        String result = null;
        Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            SecuredEmailTypeAdapter adapter = (SecuredEmailTypeAdapter)iter.next();
            // Each adapter receives the previous adapter's return value as result. With adapters A
            // then B, B gets A's id and B's id is returned; the base adapter ignores result and
            // returns its own new id.
            result = adapter.createEmailTypeImpl(sessionId, name, type, result);
        }

        return result;
    }

    /**
     * Each adapter makes its own copy without seeing the others' ids, and only the last adapter's
     * id is returned.
     */
    public String copyEmailType(String sessionId, String emailTypeId) throws GranException {
        logger.call("copyEmailType");

        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "copyEmailType", "sessionId", sc);
        if (emailTypeId == null)
            throw new InvalidParameterException(this.getClass(), "copyEmailType", "emailTypeId", sc);

        String result = null;
        Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            SecuredEmailTypeAdapter adapter = (SecuredEmailTypeAdapter)iter.next();
            result = adapter.copyEmailTypeImpl(sessionId, emailTypeId);
        }

        return result;
    }

    public void updateEmailType(String sessionId, String emailTypeId, String name, String type) throws GranException {
        logger.call("updateEmailType");

        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "updateEmailType", "sessionId", sc);
        if (emailTypeId == null)
            throw new InvalidParameterException(this.getClass(), "updateEmailType", "emailTypeId", sc);
        if (name == null)
            throw new InvalidParameterException(this.getClass(), "updateEmailType", "name", sc);
        if (type == null)
            throw new InvalidParameterException(this.getClass(), "updateEmailType", "type", sc);

        // Ownership is checked once, before any adapter runs, so a refused call changes nothing in
        // any adapter.
        SecuredEmailTypeBean bean = AdapterManager.getInstance().getSecuredFindAdapterManager().
                findEmailTypeById(sessionId, emailTypeId);
        if (bean != null && !sc.allowedByUser(bean.getUserId()))
            throw new AccessDeniedException(this.getClass(), "updateEmailType", sc);

        Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            SecuredEmailTypeAdapter adapter = (SecuredEmailTypeAdapter)iter.next();
            adapter.updateEmailTypeImpl(sessionId, emailTypeId, name, type);
        }
    }

    public void deleteEmailType(String sessionId, String emailTypeId) throws GranException {
        logger.call("deleteEmailType");

        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "deleteEmailType", "sessionId", sc);
        if (emailTypeId == null)
            throw new InvalidParameterException(this.getClass(), "deleteEmailType", "emailTypeId", sc);

        SecuredEmailTypeBean bean = AdapterManager.getInstance().getSecuredFindAdapterManager().
                findEmailTypeById(sessionId, emailTypeId);
        // Only a type whose owner passes allowedByUser for the session user may be deleted.
        if (!sc.allowedByUser(bean.getUserId()))
            throw new AccessDeniedException(this.getClass(), "deleteEmailType", sc);

        Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            SecuredEmailTypeAdapter adapter = (SecuredEmailTypeAdapter)iter.next();
            adapter.deleteEmailTypeImpl(sessionId, emailTypeId);
        }
    }

    /**
     * Returns the types visible through userId's user chain; the session user is used only to
     * build the beans.
     */
    public ArrayList getAvailableEmailTypeList(String sessionId, String userId) throws GranException {
        logger.call("getAvailableEmailTypeList");

        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "getAvailableEmailTypeList", "sessionId", sc);
        if (userId == null)
            throw new InvalidParameterException(this.getClass(), "getAvailableEmailTypeList", "userId", sc);

        ArrayList result = null;
        Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            SecuredEmailTypeAdapter adapter = (SecuredEmailTypeAdapter)iter.next();
            result = adapter.getAvailableEmailTypeListImpl(sessionId, userId, result);
        }

        return result;
    }

    /**
     * Needs only a session; the list holds every content type, not a per-user view.
     */
    public ArrayList getContentTypeList(String sessionId) throws GranException {
        logger.call("getContentTypeList");

        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "getContentTypeList", "sessionId", sc);

        ArrayList result = null;
        Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            SecuredEmailTypeAdapter adapter = (SecuredEmailTypeAdapter)iter.next();
            result = adapter.getContentTypeListImpl(sessionId, result);
        }

        return result;
    }

    /**
     * Reading a template does no ownership check, unlike setTemplate.
     */
    public String getTemplate(String sessionId, String emailTypeId) throws GranException {
        logger.call("getTemplate");

        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "getTemplate", "sessionId", sc);
        if (emailTypeId == null)
            throw new InvalidParameterException(this.getClass(), "getTemplate", "emailTypeId", sc);

        String result = null;
        Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            SecuredEmailTypeAdapter adapter = (SecuredEmailTypeAdapter)iter.next();
            result = adapter.getTemplateImpl(sessionId, emailTypeId, result);
        }

        return result;
    }

    public void setTemplate(String sessionId, String emailTypeId, String text) throws GranException {
        logger.call("setTemplate");

        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        if (sessionId == null)
            throw new InvalidParameterException(this.getClass(), "setTemplate", "sessionId", sc);
        if (emailTypeId == null)
            throw new InvalidParameterException(this.getClass(), "setTemplate", "emailTypeId", sc);
        // Because null text is refused here, the base adapter's own null-text return is not
        // reached by calls made through this method.
        if (text == null)
            throw new InvalidParameterException(this.getClass(), "setTemplate", "text", sc);

        SecuredEmailTypeBean bean = AdapterManager.getInstance().getSecuredFindAdapterManager().
                findEmailTypeById(sessionId, emailTypeId);
        // The ownership check happens before any adapter validates or stores the text, so a
        // refused caller cannot trigger a template render.
        if (bean != null && !sc.allowedByUser(bean.getUserId()))
            throw new AccessDeniedException(this.getClass(), "setTemplate", sc);

        Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            SecuredEmailTypeAdapter adapter = (SecuredEmailTypeAdapter)iter.next();
            adapter.setTemplateImpl(sessionId, emailTypeId, text);
        }
    }

}
