/*
 * Drives logon against the shared TestServer and its seeded root user, through AppClass and
 * through the secured user adapter's authenticate. One test shows AppClass refuses the shipped
 * licence before it stores any session. Other tests create users with nanoTime-suffixed logins,
 * change each user's active flag, expiry and manager, read the exact LicenseException message each
 * case gives, and then delete the users. The trial test reads task submit dates directly through a
 * Hibernate session to bound the licence expiry. All tests share one in-memory database, so each
 * one makes its names unique and allows for rows left by the others.
 */
package gran.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gran.TestServer;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.user.SecuredUserAdapterManager;
import gran.app.adapter.kernel.user.UserAdapterManager;
import gran.app.session.SessionManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.exception.LicenseException;

import java.sql.Timestamp;
import java.util.List;

import net.sf.hibernate.Session;

import org.junit.Test;

/** Logon: the licence check, refused accounts, the trial's end and logout. */
public class AppClassTest {

    /**
     * Milliseconds in a day, held as a long so that 30 * DAY (2,592,000,000) is computed in long
     * arithmetic and does not overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void logonChecksTheUnsignedLicenceFirstAndRefusesIt() throws Exception {
        TestServer.start();
        AppClass app = new AppClass();
        try {
            app.logon("root", "root");
            fail("the unsigned licence passed");
        } catch (LicenseException e) {
            // The message is matched exactly, so any rewording of the licence error breaks this
            // test.
            assertEquals("Invalid license 1", e.getMessage());
        }
        // Both are null because the licence check throws before logon stores any session.
        assertNull(app.getSessionContextId());
        assertNull(app.getSessionContext());
    }

    /**
     * Rewrites a user through the secured manager with every other argument fixed, so only the
     * manager, the expiry text and the active flag differ between calls.
     */
    private static void set(String sid, String id, String manager, String expireDate, boolean active) throws Exception {
        AdapterManager.getInstance().getSecuredUserAdapterManager().updateUser(sid, id, "x", "Name", "", "", "", "1",
                manager, "GMT", "en", "", "1", null, "", expireDate, active);
    }

    /**
     * Passes only when authenticate throws a LicenseException with exactly this message; any other
     * exception propagates, and a normal return reaches fail.
     */
    private static void refused(String login, String message) throws Exception {
        try {
            AdapterManager.getInstance().getSecuredUserAdapterManager().authenticate(login, "pw");
            fail(login + " logged on");
        } catch (LicenseException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void lockedAndExpiredAccountsAreRefusedAndLogoutEndsTheSession() throws Exception {
        String root = TestServer.rootSession();
        SecuredUserAdapterManager m = AdapterManager.getInstance().getSecuredUserAdapterManager();
        // The nanoTime suffix keeps logins unique because every test shares one database that is
        // never reset.
        String n = "logon" + System.nanoTime();
        String boss = m.createUser(root, "1", n + "b", "Boss", "1");
        String user = m.createUser(root, boss, n + "u", "User", "1");
        m.changePassword(root, user, "pw", "pw");
        String sid = m.authenticate(n + "u", "pw");
        assertEquals(user, m.getUserId(sid));
        SessionManager.getInstance().remove(sid); // what AppClass.logout does
        try {
            // After removal the id must no longer resolve; the empty catch is the passing path.
            m.getUserId(sid);
            fail("the session outlived its logout");
        } catch (InvalidParameterException e) {
        }

        set(root, user, boss, "", false);
        refused(n + "u", "Your account has been locked");
        set(root, user, boss, "1/1/20", true);
        refused(n + "u", "Your account or license has been expired");
        set(root, user, boss, "", true);
        set(root, boss, "1", "1/1/20", true);
        refused(n + "u", "Your account or license has been expired");
        set(root, boss, "1", "", false);
        refused(n + "u", "Your account has been locked");
        set(root, boss, "1", "", true);
        // With both accounts active and no expiry set, logon succeeds again.
        assertTrue(m.authenticate(n + "u", "pw") != null);
        // The user, which names the boss as its manager, is deleted before the boss.
        m.deleteUser(root, user);
        m.deleteUser(root, boss);
    }

    @Test
    public void theKernelUpdateIsSavedAndSeenOrItsFailureThrown() throws Exception {
        String root = TestServer.rootSession();
        SecuredUserAdapterManager m = AdapterManager.getInstance().getSecuredUserAdapterManager();
        // The kernel manager takes the user id directly and no session id, unlike m.
        UserAdapterManager k = AdapterManager.getInstance().getUserAdapterManager();
        String n = "kernel" + System.nanoTime();
        String user = m.createUser(root, "1", n, "Before", "1");
        m.changePassword(root, user, "pw", "pw");
        // Reads go through the user cache, so the test sees what the cache holds after each
        // update.
        assertEquals("Before", UserCacheManager.getInstance().find(user).getUser().getName());
        try {
            // An unknown status id makes the update fail, and the failure must surface as a
            // GranException instead of a normal return.
            k.updateUser(user, "Bad", "", "", "", "no such status", "GMT", "en", "", "1", null, "", true);
            fail("a failed update returned as saved");
        } catch (GranException e) {
        }
        k.updateUser(user, "After", "", "", "", "1", "GMT", "en", "", "1", null, "", false);
        assertEquals("After", UserCacheManager.getInstance().find(user).getUser().getName());
        // The final false passed to the kernel update above saved the user as inactive, which this
        // refusal confirms.
        refused(n, "Your account has been locked");
        m.deleteUser(root, user);
    }

    @Test
    public void theTrialEndsThirtyDaysAfterTheFifthTask() throws Exception {
        String root = TestServer.rootSession();
        // HQL in the Hibernate 2 "from t in class" form; ascending order puts the first submitted
        // task at index 0 and the fifth at index 4.
        String q = "select t.submitdate from t in class gran.model.Task where t.submitdate is not null order by t.submitdate asc";
        Session sess = Config.getInstance().getSessionFactory().openSession();
        try {
            // Tops the database up to five submitted tasks, counting any that earlier tests left;
            // if five already exist, it creates none.
            for (int i = sess.find(q).size(); i < 5; i++)
                AdapterManager.getInstance().getSecuredTaskAdapterManager().createTask(root, "1", "1", "1", "Trial " + i);
            List dates = sess.find(q);
            // Example: a first submit time T gives T + 2,592,000,000 ms as the lower bound.
            long first = ((Timestamp) dates.get(0)).getTime() + 30 * DAY;
            long fifth = ((Timestamp) dates.get(4)).getTime() + 30 * DAY;
            // kept from when it was first known: deleting early tasks does not move it later
            long end = AdapterManager.getInstance().getLicenseAdapterManager().getExpireDate();
            assertTrue(first <= end && end <= fifth);
            // The secured manager must report the same expiry for user "1" as the licence manager.
            assertEquals(end, AdapterManager.getInstance().getSecuredUserAdapterManager().getExpireDate(root, "1"));
        } finally {
            // Closed in finally, so a failed assertion does not leave the session open.
            sess.close();
        }
    }
}
