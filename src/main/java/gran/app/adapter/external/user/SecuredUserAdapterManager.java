package gran.app.adapter.external.user;

import gran.app.Config;
import gran.app.adapter.external.SecuredUserAdapter;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.app.slider.Slider;
import gran.cache.Action;
import gran.exception.AccessDeniedException;
import gran.exception.BadPasswordException;
import gran.exception.DuplicateUserLoginException;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.exception.UsersLimitExceedException;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import net.sf.hibernate.Session;

/**
 * Checks arguments and session rights for user operations, then passes each operation to every
 * SecuredUserAdapter of the list given at construction, in list order. Queries hand each adapter
 * the previous adapter's result; the last result is returned.
 * <p>
 * Checks the adapters make themselves (createUser: access to the manager and the assignable
 * prstatus; updateUser: every field right) are not repeated here. getExpireDate and
 * getAllowableUserQty check no rights: authentication calls them for the user's own new session.
 */
public class SecuredUserAdapterManager {

    private static transient Logger log = new Logger("gran.app.adapter.external.user.SecuredUserAdapterManager");

    private ArrayList adapters = null;

    /**
     * @param adapters list of SecuredUserAdapter, kept as given
     */
    public SecuredUserAdapterManager(ArrayList adapters) {
        this.adapters = adapters;
    }

    /**
     * Throws InvalidParameterException when the value is null.
     */
    private void notNull(Object value, String method, String param, SessionContext sc) throws GranException {
        if (value == null)
            throw new InvalidParameterException(this.getClass(), method, param, sc);
    }

    /**
     * Throws InvalidParameterException when the session id is null or names no open session
     * (unknown, or ended by logout).
     */
    private void knownSession(String sessionId, String method, SessionContext sc) throws GranException {
        if (sessionId == null || sc == null)
            throw new InvalidParameterException(this.getClass(), method, "sessionId", sc);
    }

    /**
     * Tells whether any user, active or not, already has this login.
     */
    private boolean loginExists(String login) throws GranException {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                return !sess.createQuery("from u in class gran.model.User where u.login=?").setString(0, login).list().isEmpty();
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Checks the login and password and opens a session for the user.
     * @param login user login
     * @param password password
     * @return id of the new session
     */
    public String authenticate(String login, String password) throws GranException {
        log.call("authenticate");
        notNull(login, "authenticate", "login", null);
        notNull(password, "authenticate", "password", null);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.authenticateImpl(login, password, result);
        }
        return result;
    }

    /**
     * Creates a user below a manager. Needs the createUser right, a login no user has
     * (DuplicateUserLoginException) and room for one more active user below the manager
     * (UsersLimitExceedException: getAllowableUserQty, licence units and maximum children).
     * @return id of the new user, or null when the prstatus may not be given or the manager is out of reach
     */
    public String createUser(String sessionId, String parentUserId, String login, String name, String prstatusId) throws GranException {
        log.call("createUser");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "createUser", sc);
        notNull(parentUserId, "createUser", "parentUserId", sc);
        notNull(login, "createUser", "login", sc);
        notNull(name, "createUser", "name", sc);
        notNull(prstatusId, "createUser", "prstatusId", sc);
        if (!sc.canAction(Action.createUser))
            throw new AccessDeniedException(this.getClass(), "createUser", sc);
        if (loginExists(login))
            throw new DuplicateUserLoginException();
        if (getAllowableUserQty(sessionId, parentUserId) < 1)
            throw new UsersLimitExceedException();

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.createUserImpl(sessionId, parentUserId, login, name, prstatusId, result);
        }
        return result;
    }

    /**
     * Deletes a user. Needs the deleteUser right and the user in the session user's hierarchy.
     */
    public void deleteUser(String sessionId, String userId) throws GranException {
        log.call("deleteUser");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "deleteUser", sc);
        notNull(userId, "deleteUser", "userId", sc);
        if (!sc.canAction(Action.deleteUser) || !sc.allowedByUser(userId))
            throw new AccessDeniedException(this.getClass(), "deleteUser", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            adapter.deleteUserImpl(sessionId, userId);
        }
    }

    /**
     * Deletes a user account that was never used. Needs the user in the session user's hierarchy.
     */
    public void cancelUser(String sessionId, String userId) throws GranException {
        log.call("cancelUser");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "cancelUser", sc);
        notNull(userId, "cancelUser", "userId", sc);
        if (!sc.allowedByUser(userId))
            throw new AccessDeniedException(this.getClass(), "cancelUser", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            adapter.cancelUserImpl(sessionId, userId);
        }
    }

    /**
     * Changes a password. The two passwords must be equal. Changing one's own password needs
     * editUserPasswordHimself; another user's needs editUserChildrenPassword and the user in
     * the session user's hierarchy.
     */
    public void changePassword(String sessionId, String userId, String password1, String password2) throws GranException {
        log.call("changePassword");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "changePassword", sc);
        notNull(userId, "changePassword", "userId", sc);
        notNull(password1, "changePassword", "password1", sc);
        notNull(password2, "changePassword", "password2", sc);
        if (userId.equals(sc.getUserId())) {
            if (!sc.canAction(Action.editUserPasswordHimself))
                throw new AccessDeniedException(this.getClass(), "changePassword", sc);
        } else if (!sc.canAction(Action.editUserChildrenPassword) || !sc.allowedByUser(userId))
            throw new AccessDeniedException(this.getClass(), "changePassword", sc);
        if (!password1.equals(password2))
            throw new BadPasswordException(new GranException("The passwords do not match"));

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            adapter.changePasswordImpl(sessionId, userId, password1, password2);
        }
    }

    /**
     * Updates a user; each field changes only where the session has the right for it.
     */
    public void updateUser(String sessionId, String userId, String login, String name, String tel, String email,
            String smsmail, String prstatusId, String managerId, String timezone, String locale, String company,
            String emailTypeId, String taskId, String expire, String expiredate, boolean active) throws GranException {
        log.call("updateUser");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "updateUser", sc);
        notNull(userId, "updateUser", "userId", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            adapter.updateUserImpl(sessionId, userId, login, name, tel, email, smsmail, prstatusId, managerId,
                    timezone, locale, company, emailTypeId, taskId, expire, expiredate, active);
        }
    }

    /**
     * Lists the users (SecuredUserBean) that may become the manager of a user.
     */
    public ArrayList getPossibleManagerList(String sessionId, String userId, String loggedUserId) throws GranException {
        log.call("getPossibleManagerList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "getPossibleManagerList", sc);
        notNull(userId, "getPossibleManagerList", "userId", sc);
        notNull(loggedUserId, "getPossibleManagerList", "loggedUserId", sc);

        ArrayList result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.getPossibleManagerListImpl(sessionId, userId, loggedUserId, result);
        }
        return result;
    }

    /**
     * Tells whether the session may see a user.
     */
    public boolean viewUserAllowed(String sessionId, String userId) throws GranException {
        log.call("viewUserAllowed");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "viewUserAllowed", sc);
        notNull(userId, "viewUserAllowed", "userId", sc);

        boolean result = false;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.viewUserAllowedImpl(sessionId, userId, result);
        }
        return result;
    }

    /**
     * Lists a user and all users below him (SecuredUserBean).
     */
    public ArrayList getUserAndChildrenList(String sessionId, String userId) throws GranException {
        log.call("getUserAndChildrenList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "getUserAndChildrenList", sc);
        notNull(userId, "getUserAndChildrenList", "userId", sc);

        ArrayList result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.getUserAndChildrenListImpl(sessionId, userId, result);
        }
        return result;
    }

    /**
     * Tells whether a user has children.
     */
    public boolean hasChildren(String sessionId, String userId) throws GranException {
        log.call("hasChildren");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "hasChildren", sc);
        notNull(userId, "hasChildren", "userId", sc);

        boolean result = false;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.hasChildrenImpl(sessionId, userId, result);
        }
        return result;
    }

    /**
     * Lists the e-mail types (SecuredEmailTypeBean).
     */
    public ArrayList getEmailTypeList(String sessionId) throws GranException {
        log.call("getEmailTypeList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "getEmailTypeList", sc);

        ArrayList result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.getEmailTypeListImpl(sessionId, result);
        }
        return result;
    }

    /**
     * Finds a user with access to a task by e-mail and name, then by e-mail, then by name.
     * @return the user id, or null
     */
    public String findUserIdByEmailNameProject(String sessionId, String email, String name, String taskId) throws GranException {
        log.call("findUserIdByEmailNameProject");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "findUserIdByEmailNameProject", sc);
        notNull(taskId, "findUserIdByEmailNameProject", "taskId", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.findUserIdByEmailNameProjectImpl(sessionId, email, name, taskId, result);
        }
        return result;
    }

    /**
     * Returns the chain of users (SecuredUserBean) from the session user down to a user, or
     * null when the session user is not above that user.
     */
    public LinkedList getUserChain(String sessionId, String stopUserId) throws GranException {
        log.call("getUserChain");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "getUserChain", sc);
        notNull(stopUserId, "getUserChain", "stopUserId", sc);

        LinkedList result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.getUserChainImpl(sessionId, stopUserId, result);
        }
        return result;
    }

    /**
     * Returns the id of the session user.
     */
    public String getUserId(String sessionId) throws GranException {
        log.call("getUserId");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "getUserId", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.getUserIdImpl(sessionId, result);
        }
        return result;
    }

    /**
     * Returns the time (ms) at which a user's account expires: the earliest of the licence
     * expiry and the expiry dates of the user and his managers.
     */
    public long getExpireDate(String sessionId, String userId) throws GranException {
        log.call("getExpireDate");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "getExpireDate", sc);
        notNull(userId, "getExpireDate", "userId", sc);

        long result = -1;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.getExpireDateImpl(sessionId, userId, result);
        }
        return result;
    }

    /**
     * Tells whether a user's account is active.
     */
    public boolean getActive(String sessionId, String userId) throws GranException {
        log.call("getActive");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "getActive", sc);
        notNull(userId, "getActive", "userId", sc);

        boolean result = false;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.getActiveImpl(sessionId, userId, result);
        }
        return result;
    }

    /**
     * Sets how many users a user may have below him. Needs editUserLicensed and the user in
     * the session user's hierarchy; throws UsersLimitExceedException when the licence limit
     * would be exceeded.
     */
    public void setMaximumChildrenAllowed(String sessionId, String userId, Integer count) throws GranException {
        log.call("setMaximumChildrenAllowed");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "setMaximumChildrenAllowed", sc);
        notNull(userId, "setMaximumChildrenAllowed", "userId", sc);
        notNull(count, "setMaximumChildrenAllowed", "count", sc);
        if (!sc.canAction(Action.editUserLicensed) || !sc.allowedByUser(userId))
            throw new AccessDeniedException(this.getClass(), "setMaximumChildrenAllowed", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            adapter.setMaximumChildrenAllowedImpl(sessionId, userId, count);
        }
    }

    /**
     * Returns how many more active users may be created below a user; negative when the limit
     * is exceeded.
     * @param userId user id, null for a user without a manager
     */
    public int getAllowableUserQty(String sessionId, String userId) throws GranException {
        log.call("getAllowableUserQty");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "getAllowableUserQty", sc);

        int result = 0;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.getAllowableUserQtyImpl(sessionId, userId);
        }
        return result;
    }

    /**
     * Returns the page of the children of a manager.
     */
    public Slider getUserList(String sessionId, String managerId, int page) throws GranException {
        log.call("getUserList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        knownSession(sessionId, "getUserList", sc);
        notNull(managerId, "getUserList", "managerId", sc);

        Slider result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUserAdapter adapter = (SecuredUserAdapter) iter.next();
            result = adapter.getUserListImpl(sessionId, managerId, page, result);
        }
        return result;
    }
}
