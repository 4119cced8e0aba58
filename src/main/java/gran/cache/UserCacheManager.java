/*
 * Caches UserCacheItem objects by user id in an ObjectCache that the private constructor of this
 * singleton creates once. find returns the cached item or, on a miss, loads the user and stores a
 * new item. The invalidate methods are called after each committed change of users: one user,
 * one user with every manager above it (whose cached lists of children may have changed), or
 * all of them.
 */
package gran.cache;

import gran.app.Config;
import gran.exception.GranException;

import java.util.HashSet;
import java.util.List;

import net.sf.hibernate.Session;
import net.sf.swarmcache.CacheConfiguration;
import net.sf.swarmcache.CacheConfigurationManager;
import net.sf.swarmcache.CacheFactory;
import net.sf.swarmcache.ObjectCache;

public class UserCacheManager {

    private static UserCacheManager instance;

    private ObjectCache userCache;

    /**
     * Changed by every invalidation. find stores a loaded item only if this did not change while
     * it was loading, so an item read before a change is never kept after it.
     */
    private volatile int drops = 0;

    private UserCacheManager() throws GranException {
        try {
            CacheConfiguration conf = CacheConfigurationManager.getConfig();
            userCache = new CacheFactory(conf).createCache("userCache");
        } catch (Exception e) {
            throw new GranException(e, "User cache initialization failed");
        }
    }

    public static synchronized UserCacheManager getInstance() throws GranException {
        if (instance == null) instance = new UserCacheManager();
        return instance;
    }

    /**
     * Returns the item of the user, loading and storing it on a miss; null for a null id or for a
     * user that does not exist.
     */
    public UserCacheItem find(String userId) throws GranException {
        if (userId == null) return null;
        UserCacheItem item = (UserCacheItem)userCache.get(userId);
        if (item != null) return item;
        int before = drops;
        item = UserCacheItem.findById(userId);
        if (item != null && before == drops) userCache.put(userId, item);
        return item;
    }

    /**
     * Drops every item, as after a branch of users moved to another manager.
     */
    public void invalidate() {
        drops++;
        userCache.clearAll();
    }

    public void invalidateUser(String userId) {
        drops++;
        userCache.clear(userId);
    }

    /**
     * Drops the user's item and the items of every manager above it. The chain is read from the
     * database; for a user already deleted there, from the user's cached item. When neither knows
     * the user, its managers cannot be found and every item is dropped.
     */
    public void invalidateUserAndParents(String userId) throws GranException {
        if (userId == null) return;
        drops++;
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                HashSet seen = new HashSet();
                String next = userId;
                // The set stops the walk should the manager links ever form a loop.
                while (next != null && seen.add(next)) {
                    UserCacheItem cached = (UserCacheItem)userCache.get(next);
                    userCache.clear(next);
                    List managers = sess.createQuery(
                        "select m.id from gran.model.User as u join u.manager as m where u.id=?")
                        .setString(0, next).list();
                    if (!managers.isEmpty()) {
                        next = (String)managers.get(0);
                    } else if (sess.createQuery("select u.id from u in class gran.model.User where u.id=?")
                        .setString(0, next).list().isEmpty()) {
                        // Not in the database any more.
                        if (cached != null)
                            next = cached.getUser().getManager() != null ? cached.getUser().getManager().getId() : null;
                        else {
                            userCache.clearAll();
                            next = null;
                        }
                    } else {
                        // The root user.
                        next = null;
                    }
                }
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * After a UDF defined on the user, or a list entry of it, was created, changed or deleted.
     * Items hold no UDF data apart from the User they carry, so the user's item is dropped.
     */
    public void invalidateUDFWhenChange(String userId) {
        drops++;
        userCache.clear(userId);
    }

    /**
     * After a UDF value of the user was set; as with invalidateUDFWhenChange, the user's item is
     * dropped.
     */
    public void invalidateUDFValue(String userId) {
        drops++;
        userCache.clear(userId);
    }
}
