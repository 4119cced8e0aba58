package gran.app.adapter.kernel;

import gran.exception.GranException;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Kernel adapter that keeps users.
 * Driven by {@link gran.app.adapter.kernel.user.UserAdapterManager}.
 */
public interface UserAdapter {

    /**
     * Prepares the adapter for use.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /**
     * Creates a user.
     * @return id of the new user
     */
    public String createUserImpl(String parentUserId, String login, String name, String prstatusId, String result) throws GranException;

    /**
     * @return the chain of gran.cache.UserCacheItem between the two users
     */
    public LinkedList getUserChainImpl(String startid, String stopid, LinkedList result) throws GranException;

    /**
     * @return the chain of user ids between the two users
     */
    public LinkedList getUserIdChainImpl(String startid, String stopid, LinkedList result) throws GranException;

    /**
     * @return the direct children (gran.model.User) of the user
     */
    public ArrayList getChildrenImpl(String id, ArrayList result) throws GranException;

    /**
     * @return whether the first user is above the second one
     */
    public boolean isParentOfImpl(String parentid, String childid, boolean result) throws GranException;

    /**
     * @return whether the user's account is active
     */
    public boolean getActiveImpl(String userId, boolean result) throws GranException;

    /**
     * Sets how many users the user may have below him.
     */
    public void setMaximumChildrenAllowedImpl(String userid, Integer count) throws GranException;

    /**
     * Updates a user.
     */
    public void updateUserImpl(String userId, String name, String tel, String email, String smsmail,
            String prstatusId, String timezone, String locale, String company, String emailTypeId,
            String taskId, String expire, boolean active) throws GranException;
}
