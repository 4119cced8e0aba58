/*
 * Exercises the secured task adapter manager against the test server with root's session and with
 * a lazily made outsider session that has no access rows. One test takes a task through creation,
 * update, a move under a project, lookup by number, short name and name, and deletion of the
 * project together with its subtask and upload directory. Another checks that cancel removes only
 * an untouched task of its submitter. The third checks what the outsider is refused and which bad
 * values are rejected. Names carry System.nanoTime so repeated runs on the same database don't
 * collide.
 */
package gran.app.adapter.external.task;

import static org.junit.Assert.*;

import gran.TestServer;
import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.secured.SecuredTaskBean;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

import org.junit.Test;

public class SecuredTaskAdapterManagerTest {
    /**
     * Outsider session shared by every test, filled once under the synchronized accessor.
     */
    private static String outsider;

    /** A session of a user made by root (root's prstatus, the only one seeded) with no ACL entry. */
    public static synchronized String outsiderSession() throws Exception {
        // Only the first call creates the user, so one outsider serves all tests.
        if (outsider == null) {
            String root = TestServer.rootSession();
            // The nanoTime suffix keeps the login unique across runs.
            String login = "out" + System.nanoTime();
            String id = am().getSecuredUserAdapterManager().createUser(root, "1", login, "Outsider", "1");
            // The new user needs a password before authenticate can issue a session; "pw" is given
            // as both value and confirmation.
            am().getSecuredUserAdapterManager().changePassword(root, id, "pw", "pw");
            outsider = am().getSecuredUserAdapterManager().authenticate(login, "pw");
        }
        return outsider;
    }

    static AdapterManager am() {
        return AdapterManager.getInstance();
    }

    static SecuredTaskBean find(String sid, String id) throws Exception {
        return am().getSecuredFindAdapterManager().findTaskById(sid, id);
    }

    @Test
    public void createUpdateMoveFindAndDelete() throws Exception {
        String sid = TestServer.rootSession();
        SecuredTaskAdapterManager tm = am().getSecuredTaskAdapterManager();
        String n = "T" + System.nanoTime();
        // The assertions below show the three "1" ids coming back as parent, status and priority.
        String id = tm.createTask(sid, "1", "1", "1", n);
        SecuredTaskBean t = find(sid, id);
        assertEquals(n, t.getName());
        assertEquals("1", t.getParentId());
        assertEquals("1", t.getStatusId());
        assertEquals("1", t.getPriorityId());
        // The task number also maps back to the id through the unsecured task adapter manager.
        assertEquals(id, am().getTaskAdapterManager().findByNumber(t.getNumber()));

        // Hours "2" and minutes "30" give a budget of 2 + 30/60 = 2.5, formatted "2:30"; "1/2/30"
        // sets the deadline.
        tm.updateTask(sid, id, "A" + n, n + "x", "about it", "2", "30", "1/2/30", "1", "2", null, "1", false);
        t = find(sid, id);
        assertEquals("A" + n, t.getShortname());
        assertEquals(n + "x", t.getName());
        assertEquals("about it", t.getDescription());
        assertEquals(2.5, t.getBudget().doubleValue(), 1e-6);
        assertEquals("2:30", t.getBudgetFmt("HH:MM"));
        assertEquals("2", t.getPriorityId());
        assertEquals("1", t.getHandlerId());
        assertNotNull(t.getDeadline());

        // a project to move the task under; projects are found by name
        String p = tm.createTask(sid, "1", "1", "2", "P" + n);
        // Empty hours, minutes and date clear budget and deadline, and p as the new parent moves
        // the task under the project.
        tm.updateTask(sid, id, "A" + n, n + "x", "about it", "", "", "", "1", "", p, null, false);
        t = find(sid, id);
        assertEquals(p, t.getParentId());
        // The moved task is the first entry of the project's task list, compared by
        // SecuredTaskBean equality.
        assertEquals(t, tm.getTaskList(sid, p, "1", false, 1, null, null).getCol().get(0));
        assertNull(t.getBudget());
        assertNull(t.getDeadline());
        assertEquals("1", t.getPriorityId());
        LinkedList chain = tm.getTaskChain(sid, null, id);
        // Three links: root, the project, the task.
        assertEquals(3, chain.size());
        // Every name, root included, is preceded by " => ".
        assertEquals(" => Root => P" + n + " => " + n + "x", t.getTextTaskPath());
        // The task's own short name is returned here.
        assertEquals("A" + n, tm.getProjectName(sid, id));

        // Quick-go resolves a number, a short name or a name to an id, and gives null when nothing
        // matches.
        assertEquals(id, tm.findTaskIdByQuickGo(sid, t.getNumber()));
        assertEquals(id, tm.findTaskIdByQuickGo(sid, "A" + n));
        assertEquals(p, tm.findTaskIdByQuickGo(sid, "P" + n));
        assertNull(tm.findTaskIdByQuickGo(sid, "no such " + n));

        // delete the project: its subtask and its attachments go with it
        File dir = new File(Config.getInstance().getUploadDir(), p);
        dir.mkdirs();
        new FileOutputStream(new File(dir, "b.txt")).close();
        // b.txt is written before a.txt, yet a.txt is listed first, so the list is ordered by name
        // and not by creation.
        new FileOutputStream(new File(dir, "a.txt")).close();
        assertEquals("a.txt", ((gran.app.task.Attachment) find(sid, p).getAttachments().get(0)).getName());
        // Deleting the project takes its subtask and its attachment directory with it.
        tm.deleteTask(sid, p);
        assertNull(find(sid, p));
        assertNull(find(sid, id));
        assertFalse(dir.exists());
    }

    @Test
    public void cancelOnlyRemovesAnUnchangedTaskOfItsSubmitter() throws Exception {
        String sid = TestServer.rootSession();
        SecuredTaskAdapterManager tm = am().getSecuredTaskAdapterManager();
        String n = "C" + System.nanoTime();
        String fresh = tm.createTask(sid, "1", "1", "1", n);
        String edited = tm.createTask(sid, "1", "1", "1", n);
        // The outsider's cancel leaves the task in place.
        tm.cancelTask(outsiderSession(), fresh);
        assertNotNull(find(sid, fresh));
        tm.cancelTask(sid, fresh);
        assertNull(find(sid, fresh));
        // The pause gives the update a later time than the creation, so the edited task counts as
        // changed.
        Thread.sleep(5);
        tm.updateTask(sid, edited, null, n + "e", null, "", "", "", "1", "", null, null, false);
        tm.cancelTask(sid, edited);
        // Cancel leaves a changed task, with its new name, in place.
        assertEquals(n + "e", find(sid, edited).getName());
    }

    @Test
    public void refusalsAndBadValues() throws Exception {
        String sid = TestServer.rootSession();
        String out = outsiderSession();
        SecuredTaskAdapterManager tm = am().getSecuredTaskAdapterManager();
        String n = "R" + System.nanoTime();
        String id = tm.createTask(sid, "1", "1", "1", n);
        String child = tm.createTask(sid, id, "1", "1", n + "c");

        // no ACL entry: the task is out of sight, and neither changed nor deleted
        SecuredTaskBean seen = find(out, id);
        // The outsider gets a bean, but with its fields hidden, not null.
        assertNull(seen.getName());
        assertNull(find(out, "1").getDescription());
        assertEquals("Root", find(out, "1").getName());
        // The outsider's update may throw or do nothing; the name check below covers both.
        try {
            tm.updateTask(out, id, null, "stolen", null, "", "", "", "1", "", null, null, false);
        } catch (GranException expected) {
        }
        // The outsider's delete throws nothing and leaves the task.
        tm.deleteTask(out, id);
        assertEquals(n, find(sid, id).getName());

        try {
            // A null name is refused with InvalidParameterException.
            tm.createTask(sid, "1", "1", "1", null);
            fail("no name");
        } catch (InvalidParameterException expected) {
        }
        try {
            tm.updateTask(sid, id, null, n + "x", null, "", "", "31/31/31", "1", "", null, null, false);
            fail("bad date");
        } catch (GranException expected) {
        }
        try {
            tm.updateTask(sid, id, null, n + "x", null, "x", "", "", "1", "", null, null, false);
            fail("bad hours");
        } catch (GranException expected) {
        }
        // The refused updates left the name as it was.
        assertEquals(n, find(sid, id).getName());

        // the task's own subtask is not offered as its parent
        for (Iterator it = tm.getPossibleParentList(sid, id).iterator(); it.hasNext();)
            assertFalse(child.equals(((SecuredTaskBean) it.next()).getId()));
    }
}
