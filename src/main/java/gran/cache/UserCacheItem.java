/*
 * Wraps one User loaded through Hibernate so that it can be kept in the user cache. findById loads
 * the user in its own session, and the constructor forces the associations that callers read
 * later without a session to load: prstatus, manager, e-mail type with its content type, and
 * default project. The list of direct children is read on first request and kept with the item,
 * which is why adding or removing a user invalidates its manager's item as well.
 */
package gran.cache;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.exception.GranException;
import gran.model.User;

import java.io.Serializable;
import java.util.ArrayList;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;

public class UserCacheItem implements Serializable {

    private User user;

    /**
     * Null until the first getChildren call.
     */
    private ArrayList children;

    /**
     * Returns the item of the user, or null when no user has this id.
     */
    public static UserCacheItem findById(String id) throws GranException {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                User u = (User)sess.get(User.class, id);
                return u != null ? new UserCacheItem(u) : null;
            } finally {
                sess.close();
            }
        } catch (GranException e) {
            throw e;
        } catch (Exception e) {
            throw new GranException(e, "User; id = " + id);
        }
    }

    /**
     * Must be called while the user's session is open.
     */
    public UserCacheItem(User u) throws GranException {
        try {
            user = u;
            Hibernate.initialize(user);
            Hibernate.initialize(user.getPrstatus());
            Hibernate.initialize(user.getManager());
            Hibernate.initialize(user.getEmailType());
            if (user.getEmailType() != null)
                Hibernate.initialize(user.getEmailType().getType());
            Hibernate.initialize(user.getDefaultProject());
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    public User getUser() {
        return user;
    }

    /**
     * The users (gran.model.User) whose manager this user is.
     */
    public synchronized ArrayList getChildren() throws GranException {
        if (children == null)
            children = AdapterManager.getInstance().getUserAdapterManager().getChildren(user.getId());
        return children;
    }

    /**
     * The projects that the session's user may reach: open tasks of a project category allowed by
     * the ACL, as SecuredTaskBean. They are read anew on each call, since ACL entries and tasks
     * change without touching this item.
     */
    public ArrayList getProjects(String sessionId) throws GranException {
        return AdapterManager.getInstance().getSecuredTaskAdapterManager().getProjectList(sessionId);
    }
}
