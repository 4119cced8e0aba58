/*
 * Runs a list of UserAdapter implementations in order for each user operation. Each adapter
 * receives the previous adapter's result, and the call returns whatever the last adapter produced.
 * The constructor stores the given list itself rather than a copy, and every call reads it. Void
 * operations just call every adapter. An exception from any adapter stops the loop and reaches the
 * caller, while the effects of adapters that already ran stay in place.
 */
package gran.app.adapter.kernel.user;

import gran.app.adapter.kernel.UserAdapter;
import gran.exception.GranException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Manager for User Adapters. It used to make chain of adapters.
 * one adapter engage next chains.
 */
public class UserAdapterManager {
    /**
     * Adapters in call order. The list must be non-null and hold only UserAdapter instances, or
     * the cast in each loop fails.
     */
    private ArrayList adapterList = null;

    /**
     * constructor with list of adapters
     */
    public UserAdapterManager(ArrayList adapters) {
        adapterList = adapters;
    }

    /**
     * Create new user
     *
     * @param parentUserId  id of parent user
     * @param login user login
     * @param name user name
     * @param prstatusId presentation status id
     * @return id of newly created user
     */
    public String createUser(String parentUserId, String login, String name, String prstatusId) throws GranException {
    	// Starts as null, which is what the first adapter receives and what is returned when there
    	// are no adapters.
    	String result = null;
    	Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            UserAdapter adp = (UserAdapter)iter.next();
            result = adp.createUserImpl(parentUserId, login, name, prstatusId, result);
        }
        return result;
    }
    
    /**
     * get chain of users from startid and go to parent with stopid.
     *
     * @param startid - UUID of user
     * @param stopid - UUID of user
     * @result LinkedList of users, topmost first
     */
    public LinkedList getUserChain(String startid, String stopid) throws GranException {
    	// Each adapter may replace the previous chain. A null from the last adapter means startid
    	// is not above stopid.
    	LinkedList result = null;
    	Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            UserAdapter adp = (UserAdapter)iter.next();
            result = adp.getUserChainImpl(startid, stopid, result);
        }
        return result;
    }
    
    /**
     * get chain of user ids from startid and go to parent with stopid.
     *
     * @param startid - UUID of user
     * @param stopid - UUID of user
     * @result LinkedList in order just like String[] with user UUID
     */
    public LinkedList getUserIdChain(String startid, String stopid) throws GranException {
    	// Same passing as getUserChain; the last adapter's id list, or null, is the answer.
    	LinkedList result = null;
    	Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            UserAdapter adp = (UserAdapter)iter.next();
            result = adp.getUserIdChainImpl(startid, stopid, result);
        }
        return result;
    }
    
    /**
     * Find children of user
     *
     * @param id user id
     * @return list of children (User)
     * @exception GranException if something goes wrong
     */
    public ArrayList getChildren(String id) throws GranException {
    	// Only the last adapter's list is returned; with no adapters the result is null.
    	ArrayList result = null;
    	Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            UserAdapter adp = (UserAdapter)iter.next();
            result = adp.getChildrenImpl(id, result);
        }
        return result;
    }

    /**
     * check if parentid is parent of childid in user chain
     *
     * @param parentid - UUID of parent user
     * @param childid - UUID of child user
     * @result true if childid is child of parentid. Otherwise false.
     */
    public boolean isParentOf(String parentid, String childid) throws GranException {
    	// With no adapters the answer is false; otherwise only the last adapter's value counts.
    	boolean result = false;
    	Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            UserAdapter adp = (UserAdapter)iter.next();
            result = adp.isParentOfImpl(parentid, childid, result);
        }
        return result;
    }

	/**
	 * Checks if current user or any of his manager is not set to be inactive
	 *
	 * @param userId user unique ID
	 * @return false if user is inactive in the hierarchy
	 */
	public boolean getActive(String userId) throws GranException {
    	// Starts false, so an empty adapter list reports the user as inactive.
    	boolean result = false;
    	Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            UserAdapter adp = (UserAdapter)iter.next();
            result = adp.getActiveImpl(userId, result);
        }
        return result;
    }

	/**
	 * Update user
	 *
	 * @param userId user unique ID
	 */
	public void updateUser(
		String userId,
		String name,
		String tel,
		String email,
		String smsmail,
		String prstatusId,
		String timezone,
		String locale,
		String company,
		String emailTypeId,
		String taskId,
		String expire,
		boolean active
	) throws GranException {
    	// Every adapter gets the same arguments, and there is no result to pass along.
    	Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            UserAdapter adp = (UserAdapter)iter.next();
            adp.updateUserImpl(
            	userId,
            	name,
            	tel,
            	email,
            	smsmail,
            	prstatusId,
            	timezone,
            	locale,
            	company,
            	emailTypeId,
            	taskId,
            	expire,
            	active
            );
        }
	}

	/**
	 * Set maximum user's children allowed
	 *
	 * @param userId user unique id
	 * @param count number of children allowed
	 */ 
	public void setMaximumChildrenAllowed(String userId, Integer count) throws GranException {
    	// Each adapter applies the same limit in turn; a failure in one skips the rest.
    	Iterator iter = adapterList.iterator();
        while(iter.hasNext()) {
            UserAdapter adp = (UserAdapter)iter.next();
            adp.setMaximumChildrenAllowedImpl(userId, count);
        }
	}
}
