/*
 * Keeps every SessionContext in one static table keyed by a generated id. In cluster mode it
 * mirrors adds and removes to the other nodes through JavaGroups notifications. create builds a
 * context from the cached user and passes it to add, which assigns the id. receive applies the
 * notifications that arrive from other nodes. initializeCluster registers this manager and
 * ActionCacheManager as receivers and asks the cluster for its sessions; running nodes answer with
 * their whole table.
 */
package gran.app.session;

import gran.app.Config;
import gran.cache.NotificationReceiver;
import gran.cache.UserCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.GranException;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

import net.sf.hibernate.id.UUIDHexGenerator;
import net.sf.swarmcache.CacheNotification;
import net.sf.swarmcache.JavaGroupsCommunicator;

public class SessionManager implements NotificationReceiver {
	/**
	 * Static, so it is shared by all code that uses this class; the cast in receive relies on it
	 * being a Hashtable.
	 */
	private static Map sessions = new Hashtable();

	private static SessionManager instance;

	private static final String ADD_SESSION = "session:addSession";

	private static final String ALL_SESSIONS = "session:allSessions";

	private static final String SESSION_REQUEST = "session:request";

	private static final String REMOVE_SESSION = "session:removeSession";

	private SessionManager() {

	}

	public static SessionManager getInstance() {
		// The singleton is created lazily on first call.
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public String add(SessionContext session) {
		String id = "SESSION:"
				+ new UUIDHexGenerator().generate(null, null);
		session.setId(id);

		sessions.put(id, session);
		if (Config.getInstance().isCluster()) {
			JavaGroupsCommunicator comm = JavaGroupsCommunicator.getInstance();
			// The context object itself is sent, which is why SessionContext must be Serializable.
			CacheNotification not = new CacheNotification("REMOTE",
					ADD_SESSION, new Serializable[] { id, session });
			comm.send(not);
		}
		return id;
	}

	/**
	 * Возвращает SessionContext по sessionid или null, если SessionContext не
	 * существует
	 * 
	 * @param sessionid
	 * @return SessionContext
	 */
	public SessionContext getSessionContext(String sessionid)
			throws GranException {
		// Both a null id and an unknown id produce null.
		if (sessionid == null)
			return null;
		return (SessionContext) sessions.get(sessionid);
	}

	public void remove(String sessionid) {
		if (sessionid != null) {
			sessions.remove(sessionid);
			// Removing an unknown id changes nothing locally but is still broadcast.
			if (Config.getInstance().isCluster()) {
				JavaGroupsCommunicator comm = JavaGroupsCommunicator.getInstance();
				CacheNotification not = new CacheNotification("REMOTE",
						REMOVE_SESSION, new Serializable[] { sessionid });
				comm.send(not);
			}
		}
	}

	public String create(String userId) throws GranException {
		UserCacheItem uci = UserCacheManager.getInstance().find(userId);
		SessionContext sc = new SessionContext(uci.getUser());
		return this.add(sc);
	}

	/**
	 * Получение сообщения о добавлении или удалении сессии, запроса от
	 * инициализируемого кластера или приём всех сессий от работающего кластера
	 */
	public void receive(CacheNotification notification) throws GranException {
		// The checks are separate ifs rather than an else chain; each notification is matched
		// against every method name.
		if (notification.getInvokedMethod().equals(ADD_SESSION)) {
			sessions.put((String) notification.getParameters()[0],
					(SessionContext) notification.getParameters()[1]);
		}

		if (notification.getInvokedMethod().equals(REMOVE_SESSION)) {
			sessions.remove((String) notification.getParameters()[0]);
		}

		if (notification.getInvokedMethod().equals(ALL_SESSIONS)) {
			// putAll merges the received sessions: ids already present are overwritten and
			// local-only ones are kept.
			sessions.putAll((Map) notification.getParameters()[0]);
		}

		// Each node that gets the request replies with its full table, so a joining node may
		// receive several ALL_SESSIONS messages, which putAll merges.
		if (notification.getInvokedMethod().equals(SESSION_REQUEST)) {
			JavaGroupsCommunicator comm = JavaGroupsCommunicator.getInstance();
			CacheNotification not = new CacheNotification("REMOTE",
					ALL_SESSIONS, new Serializable[] { (Hashtable) sessions });
			comm.send(not);
		}

	}

	/**
	 * Рассылает запрос в кластер для получения всех сессий
	 */
	public void initializeCluster() throws GranException {
		if (Config.getInstance().isCluster()) {
			JavaGroupsCommunicator comm = JavaGroupsCommunicator.getInstance();
			// Receivers are registered before the request is sent, so the replies to it can be
			// handled.
			comm.register(this);
			comm.register(gran.cache.ActionCacheManager.getInstance());
			CacheNotification not = new CacheNotification("REMOTE",
					SESSION_REQUEST, new Serializable[] {});
			comm.send(not);
		}
	}
}
