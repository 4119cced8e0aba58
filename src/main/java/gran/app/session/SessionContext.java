/*
 * Holds per-login state that SessionManager stores and ships between cluster nodes: the session
 * id, the logged user id, that user's prstatus id, a temporary flag and a lazily built
 * SecuredUserBean. Permission checks resolve through the caches. User-level actions are checked
 * against the prstatus captured at creation, and task actions against any prstatus the task allows
 * for the user. ACL and visibility come from the task cache item or from user chain lookups.
 * Serializable so the whole object can travel in cluster notifications.
 */
package gran.app.session;

import gran.app.adapter.AdapterManager;
import gran.cache.Action;
import gran.cache.ActionCacheManager;
import gran.cache.TaskAction;
import gran.cache.TaskCacheManager;
import gran.cache.UserAction;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.User;
import gran.secured.SecuredUserBean;
import gran.tools.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class SessionContext implements Serializable {

	private String id;

	private String loggedUserId;

	private String prstatusId;

	private SecuredUserBean securedUser;

	private boolean temporary = false;

	private static transient Logger log = new Logger(SessionContext.class);

	private SessionContext() {

	}

	/**
	 * prstatusId is copied once here, so canAction(UserAction) keeps using it even if the user's
	 * prstatus later changes in the cache.
	 */
	SessionContext(User user) {
		this.loggedUserId = user.getId();
		this.prstatusId = user.getPrstatus().getId();
	}

	/**
	 * Возвращает SecuredUserBean залогиненного юзера
	 * 
	 * @return SecuredUserBean
	 * @throws GranException
	 */
	public SecuredUserBean getUser() throws GranException {
		// Built on the first call and reused afterwards, so every caller of this context shares
		// one SecuredUserBean.
		if (this.securedUser == null) {
			this.securedUser = new SecuredUserBean(this.loggedUserId, this);
		}

		return this.securedUser;
	}

	public String getUserId() throws GranException {

		return this.loggedUserId;
	}

	protected void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	/**
	 * Any failure, including a missing cache entry, yields null, and getLocale and getTimezone
	 * then fail with a NullPointerException.
	 */
	protected User getLoggedUser() {
		try {
			return UserCacheManager.getInstance().find(loggedUserId).getUser();
		} catch (Exception e) {
			return null;
		}
	}

	public void setTemporary(boolean value) {
		this.temporary = value;
	}

	public boolean isTemporary() {
		return this.temporary;
	}

	/**
	 * An action is permitted exactly when it appears in the cached action list for the given
	 * prstatus.
	 */
	private boolean can(Action action, String prstatusid) throws GranException {
		return ActionCacheManager.getInstance().getActions(prstatusid)
				.contains(action);
	}

	/**
	 * Разрешено ли действие на задаче
	 */
	public boolean canAction(TaskAction action, String taskid)
			throws GranException {
		// One allowed prstatus granting the action is enough; an empty list gives false.
		ArrayList list = TaskCacheManager.getInstance().find(taskid)
				.getAllowedPrstatuses(loggedUserId);
		Iterator it = list.iterator();
		while (it.hasNext()) {
			String prst = it.next().toString();
			if (can(action, prst)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Разрешено ли действие
	 */
	public boolean canAction(UserAction action) throws GranException {
		return can(action, prstatusId);
	}

	/**
	 * Есть ли доступ по ACL на задачу
	 */
	public boolean allowedByACL(String taskid) throws GranException {
		return TaskCacheManager.getInstance().find(taskid).hasAccess(
				loggedUserId);
	}

	/**
	 * Есть ли доступ на пользователя
	 */
	public boolean allowedByUser(String userid) throws GranException {
		// Access holds when a user id chain exists from the logged user to the target; null means
		// no chain.
		return AdapterManager.getInstance().getUserAdapterManager()
				.getUserIdChain(loggedUserId, userid) != null;
	}

	public String getLocale() throws GranException {
		return getLoggedUser().getLocale();
	}

	public String getTimezone() throws GranException {
		return getLoggedUser().getTimezone();
	}

	public boolean taskOnSight(String taskid) throws GranException {
		return TaskCacheManager.getInstance().find(taskid).onSight(
				loggedUserId);
	}

	public boolean userOnSight(String userid) throws GranException {
		// Unlike allowedByUser, a chain in either direction suffices, so superiors and
		// subordinates are both visible.
		return AdapterManager.getInstance().getUserAdapterManager()
				.getUserIdChain(loggedUserId, userid) != null
				|| AdapterManager.getInstance().getUserAdapterManager()
						.getUserIdChain(userid, loggedUserId) != null;
	}
}
