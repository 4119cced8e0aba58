package com.vallalio.soap.service;

import com.vallalio.soap.bean.EmailTypeBean;
import com.vallalio.soap.bean.UserBean;
import com.vallalio.soap.bean.UserSliderBean;

import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.user.SecuredUserAdapterManager;
import gran.app.slider.Slider;
import gran.exception.GranException;
import gran.secured.SecuredEmailTypeBean;
import gran.secured.SecuredUserBean;
import gran.tools.BaseWrapper;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * @web.service name="User" description="methods to work with user tree in database"
 * @web.servlet-init-param name="configProvider"
 * value="org.apache.axis.configuration.FileProvider"
 */
public class User {
    private SecuredUserAdapterManager manager = AdapterManager.getInstance().getSecuredUserAdapterManager();

    /**
     * Create a new user
     * @param sessionid Session identifier
     * @param userId  a parent user Id
     * @param login  a login of a new user
     * @param name  a real name of a new user
     * @param prstatusId a personal status Id
     * @return a new user identifier
     * @throws GranException
     * @web.method
     */
    public String createUser(String sessionid, String userId, String login, String name, String prstatusId) throws GranException {
        return manager.createUser(sessionid, userId, BaseWrapper.encodeString(login), BaseWrapper.encodeString(name), prstatusId);
    }

    /**
     * Removes a user from database
     * @param sessionid Session identifier
     * @param userId id of a user that must be removed
     * @web.method
     * @throws GranException
     */
    public void deleteUser(String sessionid, String userId) throws GranException {
        manager.deleteUser(sessionid, userId);
    }

    /**
     * Changes a user's password
     * @param sessionid Session identifier
     * @param userId an user id whose password must be changed
     * @param password1 the first password value
     * @param password2 the second password value
     * @throws GranException
     * @web.method
     */
    public void changePassword(String sessionid, String userId, String password1, String password2) throws GranException {
        manager.changePassword(sessionid, userId, BaseWrapper.encodeString(password1), BaseWrapper.encodeString(password2));
    }

    /**
     * Updates an information about user
     * @param sessionid Session identifier
     * @param userId an user id whose information must be updated
     * @param loginName  user's login name
     * @param realName user's real name
     * @param phone user's phone
     * @param email user's email address
     * @param smsemail user's sms email address
     * @param personalStatusId user's personal status identifier
     * @param managerId a manager of a user
     * @param timeZoneName a time zone of a user
     * @param localeName a language of an user interface
     * @param company a name of company
     * @param emailType an email type identifier
     * @param taskId a task identifier
     * @param expire Is expire enabled
     * @param expiretime When user will be expired
     * @param active is user active for login
     * @throws GranException
     * @web.method
     */
    public void updateUser(String sessionid, String userId, String loginName, String realName, String phone,
                           String email, String smsemail, String personalStatusId, String managerId, String timeZoneName,
                           String localeName, String company, String emailType, String taskId, String expire, String expiretime, boolean active) throws GranException {
        manager.updateUser(sessionid, userId, BaseWrapper.encodeString(loginName), BaseWrapper.encodeString(realName), BaseWrapper.encodeString(phone),
                BaseWrapper.encodeString(email), BaseWrapper.encodeString(smsemail), personalStatusId, managerId, timeZoneName, localeName,
                BaseWrapper.encodeString(company), emailType, taskId, expire, expiretime, active);
    }

    /**
     * Get users that can be managers of user with specified id
     * @param sessionid Session identifier
     * @param userId an user identifier for whom we find available managers
     * @param loggedUserId a logged user identifier
     * @return a list of available managers
     * @throws GranException
     * @web.method
     */
    public UserBean[] getPossibleManagerList(String sessionid, String userId, String loggedUserId) throws GranException {
        ArrayList returnValue = new ArrayList();
        for (Object orgUser : manager.getPossibleManagerList(sessionid, userId, loggedUserId)) {
            returnValue.add(((SecuredUserBean) orgUser).getSOAP());
        }
        return (UserBean[]) returnValue.toArray(new UserBean[0]);
    }

    /**
     * Checks if it's allowed for user to see information about user specified by identifier.
     * @param sessionid Session identifier
     * @param userId an user id
     * @return <code>true</code> if it's allowed otherwise <code>false</code>
     * @throws GranException
     * @web.method
     */
    public boolean viewUserAllowed(String sessionid, String userId) throws GranException {
        return manager.viewUserAllowed(sessionid, userId);
    }

    /**
     * Get list with user and all users that directly or indirectly depends on user.
     * @param sessionid Session identifier
     * @param userId an user id whose children must be found
     * @return a user list
     * @throws GranException
     * @web.method
     */
    public UserBean[] getUserAndChildrenList(String sessionid, String userId) throws GranException {
        ArrayList returnValue = new ArrayList();
        for (Object orgUser : manager.getUserAndChildrenList(sessionid, userId)) {
            returnValue.add(((SecuredUserBean) orgUser).getSOAP());
        }
        return (UserBean[]) returnValue.toArray(new UserBean[0]);
    }

    /**
     * Checks if a user has children
     * @param sessionid Session identifier
     * @param userId an user id of a user that should be checked for children
     * @return <code>true</code> if user have children otherwise <code>false</code>.
     * @throws GranException
     * @web.method
     */
    public boolean hasChildren(String sessionid, String userId) throws GranException {
        return manager.hasChildren(sessionid, userId);
    }

    /**
     * Get list of email types
     * @param sessionid Session identifier
     * @return a list of possible email types
     * @throws GranException
     * @web.method
     */
    public EmailTypeBean[] getEmailTypeList(String sessionid) throws GranException {
        ArrayList returnValue = new ArrayList();
        for (Object emailType : manager.getEmailTypeList(sessionid)) {
            returnValue.add(((SecuredEmailTypeBean) emailType).getSOAP());
        }
        return (EmailTypeBean[]) returnValue.toArray(new EmailTypeBean[0]);
    }

    /**
     * Find an user id for specified email, name and project
     * @param sessionid Session identifier
     * @param email an email address of the user that must be found
     * @param name a name of the user that must be found
     * @param projectId a project task identifier
     * @return a user identifier
     * @throws GranException
     * @web.method
     */
    public String findUserIdByEmailNameProject(String sessionid, String email, String name, String projectId) throws GranException {
        return manager.findUserIdByEmailNameProject(sessionid, BaseWrapper.encodeString(email), BaseWrapper.encodeString(name), projectId);
    }

    /**
     * Get user chain
     * @param sessionid Session identifier
     * @param lastUserId the user identifier where the chain stops
     * @return a user list, or null when the session user is not above that user
     * @throws GranException
     * @web.method
     */
    public UserBean[] getUserChain(String sessionid, String lastUserId) throws GranException {
        LinkedList chain = manager.getUserChain(sessionid, lastUserId);
        if (chain == null)
            return null;
        LinkedList returnValue = new LinkedList();
        for (Object orgUser : chain) {
            returnValue.add(((SecuredUserBean) orgUser).getSOAP());
        }
        return (UserBean[]) returnValue.toArray(new UserBean[0]);
    }

    /**
     * Authenticates a user by login and password
     * @param login a user login
     * @param password a user password
     * @return a session identifier
     * @throws GranException
     * @web.method
     */
    public String authenticate(String login, String password) throws GranException {
        return manager.authenticate(BaseWrapper.encodeString(login), BaseWrapper.encodeString(password));
    }

    /**
     * Find and return userId for sessionid
     * @param sessionid  Session identifier
     * @return a user identifier for session
     * @throws GranException
     * @web.method
     */
    public String getUserId(String sessionid) throws GranException {
        return manager.getUserId(sessionid);
    }

    /**
     * Get a user's expiration date
     * @param sessionid  Session identifier
     * @param userId a user identifier whose expiration date must be returned
     * @return the user's expiration date
     * @throws GranException
     * @web.method
     */
    public long getExpireDate(String sessionid, String userId) throws GranException {
        return manager.getExpireDate(sessionid, userId);
    }

    /**
     * Sets a maximum possible quantity of children
     * @param sessionid  Session identifier
     * @param userId user identifier
     * @param allowedQty a maximum possible quantity of children
     * @throws GranException
     * @web.method
     */
    public void setMaximumChildrenAllowed(String sessionid, String userId, Integer allowedQty) throws GranException {
        manager.setMaximumChildrenAllowed(sessionid, userId, allowedQty);
    }

    /**
     * Returns a maximum number of users that can depends on a specified user in the user tree.
     * @param sessionid  Session identifier
     * @param userId  user identifier
     * @return a maximum number of users that can depends on a specified user
     * @throws GranException
     * @web.method
     */
    public int getAllowableUserQty(String sessionid, String userId) throws GranException {
        return manager.getAllowableUserQty(sessionid, userId);
    }

    /**
     * Returns user's activity
     * @param sessionid  Session identifier
     * @param userId  user identifier
     * @return user's activity
     * @throws GranException
     * @web.method
     */
    public boolean getActive(String sessionid, String userId) throws GranException {
        return manager.getActive(sessionid, userId);
    }

    /**
     * Get a slider bean of users
     * @param sessionid  Session identifier
     * @param managerId a manager identifier
     * @param page a page to jump
     * @return a slider bean of users
     * @throws GranException
     * @web.method
     */
    public UserSliderBean getUserList(String sessionid, String managerId, int page)
            throws GranException {
        Slider sl = manager.getUserList(sessionid, managerId, page);
        UserSliderBean returnValue = new UserSliderBean();
        returnValue.setId(sl.getId());
        returnValue.setKeyword(sl.getKeyword());
        returnValue.setPage(sl.getPage());
        returnValue.setPageSize(sl.getPageSize());
        returnValue.setSortOrder(sl.getSortorder());
        ArrayList users = new ArrayList();
        for (Object orgUser : sl.getCol()) {
            users.add(((SecuredUserBean) orgUser).getSOAP());
        }
        returnValue.setUsers((UserBean[]) users.toArray(new UserBean[0]));
        return returnValue;
    }

}
