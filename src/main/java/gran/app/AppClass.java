package gran.app;

import gran.app.adapter.AdapterManager;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.exception.GranException;
import gran.tools.Logger;

import java.io.Serializable;

/**
 * Holds the session of a user that accesses the system.
 */
public class AppClass implements Serializable {
    private static transient Logger log = new Logger("gran.app.AppClass");

    private String sessionid;
    /**
     * Constructor.
     */
    public AppClass() {
        log.debug("AppClass constructor");
    }

    /**
     * Logs out the current session, checks the license and authenticates the user by login/password.
     * @param login a user login
     * @param password a user password
     * @throws GranException Throws a GranException if an operation can't be completed.
     */
    public synchronized void logon(String login, String password) throws GranException {
        log.call("logon");
        log.info(AdapterManager.getInstance().getLicenseAdapterManager().getVersion());
        logout();
        try {
            AdapterManager.getInstance().getLicenseAdapterManager().expireTest();
            sessionid = AdapterManager.getInstance().getSecuredUserAdapterManager().authenticate(login, password);
        } catch (GranException e) {
            throw e;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Destroys a SessionContext and a SessionId
     * @throws GranException  Throws a GranException if an operation can't be completed.
     */
    public void logout() throws GranException {
        try {
            log.call("logout");
            SessionManager.getInstance().remove(sessionid);
            sessionid = null;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Gets SessionContext for the current session.
     * @return Returns SessionContext.
     * @throws GranException Throws a GranException if an operation can't be completed.
     */
    public SessionContext getSessionContext() throws GranException {
        return SessionManager.getInstance().getSessionContext(sessionid);
    }

    /**
     * Returns the identifier of the current session.
     * @return <code>SessionId</code>
     */
    public String getSessionContextId() {
        return sessionid;
    }
}
