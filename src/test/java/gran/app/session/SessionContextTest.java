/*
 * Checks how a SessionContext derives rights: from the Rolestatus rows of the user's prstatus and
 * from Acl rows that bind a user and a status to one task. The save helper writes those rows
 * straight through Hibernate, after which the action cache or the task's ACL cache is invalidated
 * so the rows take effect. A second test reads one right 20000 times while another thread keeps
 * invalidating the action cache, and expects no false result and no exception.
 */
package gran.app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gran.TestServer;
import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.task.SecuredTaskAdapterManager;
import gran.app.adapter.external.user.SecuredUserAdapterManager;
import gran.cache.Action;
import gran.cache.ActionCacheManager;
import gran.cache.TaskCacheManager;
import gran.exception.AccessDeniedException;
import gran.model.Acl;
import gran.model.Prstatus;
import gran.model.Rolestatus;
import gran.model.Task;
import gran.model.User;
import gran.secured.SecuredTaskBean;
import gran.secured.SecuredUserBean;

import java.util.concurrent.atomic.AtomicBoolean;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

import org.junit.Test;

/** Rights: from the role rows of the user's prstatus and from the task's access rows. */
public class SessionContextTest {

    /** Stores the test's prstatus with its role rows (taskId null), or an access row with the Administrator status. */
    private static void save(String n, String taskId, String userId) throws Exception {
        Session sess = Config.getInstance().getSessionFactory().openSession();
        Transaction tr = sess.beginTransaction();
        // Status "1", Administrator, is the parent of the new status and the status of the access
        // row.
        Prstatus admin = (Prstatus) sess.load(Prstatus.class, "1");
        if (taskId == null) {
            Prstatus p = new Prstatus();
            // The nanoTime-based n serves as prstatus id, as role row ids with "a" and "b", and as
            // Acl id, so runs don't clash.
            p.setId(n);
            p.setName("Limited " + n);
            p.setParent(admin);
            sess.save(p);
            sess.save(new Rolestatus(n + "a", p, "editUserHimself"));
            sess.save(new Rolestatus(n + "b", p, "viewTask"));
        } else
            sess.save(new Acl(n, (Task) sess.load(Task.class, taskId), (User) sess.load(User.class, userId), admin,
                    (User) sess.load(User.class, "1")));
        // The rows must be committed before a session context reads them.
        tr.commit();
        sess.close();
    }

    @Test
    public void rightsComeFromRoleRowsAndTaskAclRows() throws Exception {
        String root = TestServer.rootSession();
        SecuredUserAdapterManager users = AdapterManager.getInstance().getSecuredUserAdapterManager();
        SecuredTaskAdapterManager tasks = AdapterManager.getInstance().getSecuredTaskAdapterManager();
        String n = "r" + System.nanoTime();
        save(n, null, null); // a status below Administrator holding editUserHimself and viewTask
        // Dropped so the next read picks up the new role rows.
        ActionCacheManager.getInstance().invalidate();

        // The last argument n is the prstatus saved above.
        String u = users.createUser(root, "1", n, "Limited", n);
        users.changePassword(root, u, "pw", "pw");
        String sid = users.authenticate(n, "pw");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sid);
        assertTrue(sc.canAction(Action.editUserHimself));
        assertTrue(sc.canAction(Action.viewUser)); // the parent of a held right
        assertFalse(sc.canAction(Action.editUserName));
        try {
            users.createUser(sid, u, n + "c", "C", n);
            fail("created a user without createUser");
        } catch (AccessDeniedException e) {
        }
        // editUserHimself lets the update through, but without editUserName the name stays
        // "Limited".
        users.updateUser(sid, u, "x", "New name", "", "", "", n, "1", "GMT", "en", "", "1", null, "", "", true);
        assertEquals("Limited", new SecuredUserBean(u, sc).getName());

        // a task without an access row for the user: out of sight, no rights there
        String t = tasks.createTask(root, "1", "1", "1", "Task " + n);
        // No access row: the bean comes back with its name hidden.
        assertNull(new SecuredTaskBean(t, sc).getName());
        assertFalse(sc.allowedByACL(t));
        try {
            tasks.createTask(sid, t, "1", "1", "Sub");
            fail("created a task without createTask");
        } catch (AccessDeniedException e) {
        }

        // an access row with the Administrator status: the task and its fields are seen, and the
        // rights of that status hold there, not elsewhere
        save(n, t, u);
        // Dropped so the new access row is read.
        TaskCacheManager.getInstance().invalidateAcl(t);
        SecuredTaskBean seen = new SecuredTaskBean(t, sc);
        assertEquals("Task " + n, seen.getName());
        assertNotNull(seen.getSubmitdate());
        assertTrue(sc.canAction(Action.createTask, t));
        // The Administrator rights hold on t only, not on root task "1".
        assertFalse(sc.canAction(Action.createTask, "1"));
        assertNotNull(tasks.createTask(sid, t, "1", "1", "Sub"));

        // Removes the task with its subtask, then the user.
        tasks.deleteTask(root, t);
        users.deleteUser(root, u);
    }

    @Test
    public void rightsHoldWhileTheActionCacheIsReloaded() throws Exception {
        // final so the inner thread can use the same context.
        final SessionContext sc = SessionManager.getInstance().getSessionContext(TestServer.rootSession());
        // Set by the main thread to stop the other one.
        final AtomicBoolean done = new AtomicBoolean();
        // another request, or the cluster's receiver, drops the cache and loads it again meanwhile
        Thread other = new Thread() {
            public void run() {
                while (!done.get())
                    try {
                        ActionCacheManager.getInstance().invalidate();
                        sc.canAction(Action.viewUser);
                    } catch (Exception e) {
                    }
            }
        };
        other.start();
        // Counts both false answers and exceptions.
        int wrong = 0;
        try {
            for (int i = 0; i < 20000; i++)
                try {
                    if (!sc.canAction(Action.viewUser))
                        wrong++;
                } catch (Exception e) {
                    wrong++;
                }
        } finally {
            done.set(true);
            // join ensures the thread stops invalidating before the assertion and later tests.
            other.join();
        }
        assertEquals(0, wrong);
    }
}
