package gran.app.adapter.external;

import gran.app.slider.Slider;
import gran.exception.GranException;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * External adapter for users.
 * Driven by {@link gran.app.adapter.external.user.SecuredUserAdapterManager}.
 */
public interface SecuredUserAdapter {

    /**
     * Prepares the adapter for use.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /** Creates a user below a manager; returns the id, or null when not allowed. */
    public String createUserImpl(String sessionId, String parent, String login, String name, String prstatus, String result) throws GranException;

    /** Deletes a user. */
    public void deleteUserImpl(String sessionId, String id) throws GranException;

    /** Deletes a user account that was never used. */
    public void cancelUserImpl(String sessionId, String id) throws GranException;

    /** Changes the password of a user. */
    public void changePasswordImpl(String sessionId, String id, String password1, String password2) throws GranException;

    /** Updates the fields of a user the session may edit. */
    public void updateUserImpl(String sessionId, String id, String login, String name, String tel, String email,
            String smsmail, String prstatus, String manager, String timezone, String locale, String company,
            String emailType, String taskId, String expire, String expiredate, boolean active) throws GranException;

    /** Lists the users (SecuredUserBean) that may become the manager of a user. */
    public ArrayList getPossibleManagerListImpl(String sessionId, String userId, String loggedUserId, ArrayList result) throws GranException;

    /** Tells whether the session may see a user. */
    public boolean viewUserAllowedImpl(String sessionId, String userId, boolean result) throws GranException;

    /** Returns one page of the children of a manager. */
    public Slider getUserListImpl(String sessionId, String managerId, int page, Slider result) throws GranException;

    /** Tells whether a user has children. */
    public boolean hasChildrenImpl(String sessionId, String userid, boolean result) throws GranException;

    /** Lists a user and all users below him (SecuredUserBean). */
    public ArrayList getUserAndChildrenListImpl(String sessionId, String userId, ArrayList result) throws GranException;

    /** Lists the e-mail types (SecuredEmailTypeBean). */
    public ArrayList getEmailTypeListImpl(String sessionId, ArrayList res) throws GranException;

    /** Finds a user with access to a task by e-mail and name, e-mail, or name. */
    public String findUserIdByEmailNameProjectImpl(String sessionId, String email, String name, String taskid, String result) throws GranException;

    /** Returns the chain of users (SecuredUserBean) from the session user down to stopid, or null. */
    public LinkedList getUserChainImpl(String sessionId, String stopid, LinkedList result) throws GranException;

    /** Returns the id of the session user. */
    public String getUserIdImpl(String sessionId, String result) throws GranException;

    /** Checks login and password and opens a session; returns its id. */
    public String authenticateImpl(String login, String password, String result) throws GranException;

    /** Returns the time (ms) at which the user's account expires. */
    public long getExpireDateImpl(String sessionId, String id, long result) throws GranException;

    /** Tells whether the user's account is active. */
    public boolean getActiveImpl(String sessionId, String userId, boolean result) throws GranException;

    /** Sets how many users a user may have below him. */
    public void setMaximumChildrenAllowedImpl(String sessionId, String userId, Integer count) throws GranException;

    /** Returns how many more active users may be created below a user (negative when exceeded). */
    public int getAllowableUserQtyImpl(String sessionId, String parentUser) throws GranException;
}
