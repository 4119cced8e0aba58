package gran.app.adapter.external;

import gran.TestServer;
import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.user.SecuredUserAdapterManager;
import gran.cache.ActionCacheManager;
import gran.model.Prstatus;
import gran.model.Rolestatus;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

/**
 * Data the tests of filters, mails, scripts and fields make for themselves through the secured
 * managers: unique names, tasks under the root task, users under root with a session of their own.
 * The licence allows 10 active users, so each test deactivates the users it made when it ends.
 */
public final class Fixture {
    private static int counter;

    private Fixture() {
    }

    public static AdapterManager am() throws Exception {
        TestServer.start();
        return AdapterManager.getInstance();
    }

    public static synchronized String unique(String prefix) {
        return prefix + System.currentTimeMillis() + "_" + (++counter);
    }

    /** @return id of a new task of category "Task" under the root task, submitted by the session user */
    public static String task(String sid, String name) throws Exception {
        return am().getSecuredTaskAdapterManager().createTask(sid, "1", am().getSecuredUserAdapterManager().getUserId(sid), "1", name);
    }

    /** @return id of a new prstatus below "1" that holds only the given actions (the seed has no such one) */
    public static String prstatus(String[] actions) throws Exception {
        Session sess = Config.getInstance().getSessionFactory().openSession();
        try {
            Transaction tr = sess.beginTransaction();
            Prstatus p = new Prstatus();
            p.setId(unique("p"));
            p.setName(p.getId());
            p.setParent((Prstatus) sess.load(Prstatus.class, "1"));
            sess.save(p);
            for (int i = 0; i < actions.length; i++)
                sess.save(new Rolestatus(unique("r"), p, actions[i]));
            tr.commit();
            ActionCacheManager.getInstance().invalidate();
            return p.getId();
        } finally {
            sess.close();
        }
    }

    /** @return id of a new active user under root with prstatus "1", e-mail type "1" and the address (may be null) */
    public static String user(String rootSid, String login, String email) throws Exception {
        return user(rootSid, login, email, "1");
    }

    /** @return id of a new active user under root with the prstatus, e-mail type "1" and the address (may be null) */
    public static String user(String rootSid, String login, String email, String prstatus) throws Exception {
        SecuredUserAdapterManager um = am().getSecuredUserAdapterManager();
        String id = um.createUser(rootSid, "1", login, login, prstatus);
        update(rootSid, id, login, email, "1", true);
        um.changePassword(rootSid, id, "pw", "pw");
        return id;
    }

    /** Sets e-mail address, e-mail type and activity of a user (name = login, manager root, prstatus kept). */
    public static void update(String rootSid, String id, String login, String email, String emailType, boolean active) throws Exception {
        String prstatus = am().getFindAdapterManager().findUserById(id).getPrstatus().getId();
        am().getSecuredUserAdapterManager().updateUser(rootSid, id, login, login, null, email, null, prstatus, "1", "GMT", "en",
                null, emailType, null, "", "", active);
    }

    /** @return a session of a user made by {@link #user} */
    public static String logon(String login) throws Exception {
        return am().getSecuredUserAdapterManager().authenticate(login, "pw");
    }
}
