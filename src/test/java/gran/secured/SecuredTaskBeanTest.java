/*
 * Checks, against the running test server, what a task bean fetched through the find adapter shows
 * to the root session and to an outsider session whose ACL entry covers only a subtask, and that a
 * task whose category was cleared straight in the database still loads. The first test builds a
 * parent task and one subtask, writes a wiki description and budget on the parent, grants the
 * outsider the subtask, then compares the beans each session gets field by field.
 */
package gran.secured;

import static org.junit.Assert.*;

import gran.TestServer;
import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.task.SecuredTaskAdapterManager;
import gran.app.adapter.external.task.SecuredTaskAdapterManagerTest;
import gran.cache.TaskCacheManager;
import gran.model.Task;

import java.util.Collections;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

import org.junit.Test;

public class SecuredTaskBeanTest {

    @Test
    public void aBeanShowsWhatTheSessionMaySee() throws Exception {
        String root = TestServer.rootSession();
        AdapterManager am = AdapterManager.getInstance();
        SecuredTaskAdapterManager tm = am.getSecuredTaskAdapterManager();
        String out = SecuredTaskAdapterManagerTest.outsiderSession();
        // The nanoTime suffix keeps task names distinct between runs on the same database; the
        // subtask's name is derived from it.
        String n = "V" + System.nanoTime();
        String p = tm.createTask(root, "1", "1", "1", n);
        // The subtask is created under p, so p has exactly one child, which the children count and
        // children size checks below rely on.
        String c = tm.createTask(root, p, "1", "1", n + "c");
        // The #reference in the description uses the subtask's task number, not its id, as the
        // expected link in the wiki check shows.
        String cn = am.getSecuredFindAdapterManager().findTaskById(root, c).getTaskNumber();
        // The description mixes a bare URL, a #reference, already escaped apostrophes and a list
        // line; the "1" and "45" arguments are the budget hours and minutes read back as "1:45".
        tm.updateTask(root, p, null, n, "see http://example.org/a, #" + cn + " and &#39;x&#39;\n* one", "1", "45", "", "1", "", null, "1", false);
        // The outsider's user id gets an ACL entry on the subtask c only, not on the parent p.
        am.getSecuredAclAdapterManager().createAcl(root, c, am.getSecuredUserAdapterManager().getUserId(out));

        SecuredTaskBean t = am.getSecuredFindAdapterManager().findTaskById(root, p);
        assertEquals("1", t.getSubmitterId());
        assertNotNull(t.getSubmitdate());
        assertEquals("1:45", t.getBudgetFmt("HH:MM"));
        assertEquals("1", t.getBudgetHours());
        assertEquals("45", t.getBudgetMinutes());
        // No time has been booked on the new task, so the actual budget formats as 0:00.
        assertEquals("0:00", t.getActualBudgetFmt("text"));
        assertEquals("bdg", t.getArrowId());
        assertEquals(new Integer(1), t.getChildrenCount());
        assertEquals(1, t.getChildren().size());
        assertEquals(0, t.getAttachments().size());
        // The bare URL becomes a link to itself, the #number becomes a QUICK_GO link under the
        // server's base, the escaped apostrophes stay as they are, and the "* one" line becomes a
        // one-item list.
        assertEquals("see <a href=\"http://example.org/a\">http://example.org/a</a>, <a href=\"http://localhost:8080/jsp/SwitchAction.jsp?QUICK_GO="
                + cn + "\">#" + cn + "</a> and &#39;x&#39;\n<ul><li>one</li></ul>", t.getWikiParsedDescription());

        // the outsider has an ACL entry on the subtask only: the task above shows its name alone
        SecuredTaskBean o = am.getSecuredFindAdapterManager().findTaskById(out, p);
        // Only the name is visible: other fields are null, a null budget formats as an empty
        // string, and the SOAP form reports the missing submit date as -1.
        assertEquals(n, o.getName());
        assertNull(o.getSubmitterId());
        assertNull(o.getDescription());
        assertNull(o.getWikiParsedDescription());
        assertNull(o.getBudget());
        assertEquals("", o.getBudgetFmt("HH:MM"));
        assertEquals("normal", o.getArrowId());
        assertEquals(0, o.getChildren().size());
        assertNull(o.getAttachments());
        assertEquals(-1, o.getSOAP().getSubmitdate());
        // On the subtask it holds an ACL entry for, the outsider sees the submitter and the
        // attachments.
        SecuredTaskBean oc = am.getSecuredFindAdapterManager().findTaskById(out, c);
        assertEquals("1", oc.getSubmitterId());
        assertNotNull(oc.getAttachments());
        // contains and the singleton comparisons below rely on bean equality, since these beans
        // come from separate lookups.
        assertTrue(tm.getAllowedChildrenSet(out, "1").contains(o));
        assertEquals(Collections.singleton(oc), tm.getAllowedChildrenWithSubtasksSet(out, "1"));
        // The root's children of p equal the outsider's bean oc, so the assertion passes only if
        // beans of one task compare equal across sessions.
        assertEquals(Collections.singleton(oc), tm.getAllowedChildrenSet(root, p));
    }

    @Test
    public void aTaskWithoutCategoryIsShown() throws Exception {
        String root = TestServer.rootSession();
        AdapterManager am = AdapterManager.getInstance();
        String t = am.getSecuredTaskAdapterManager().createTask(root, "1", "1", "1", "C" + System.nanoTime());
        // The category is cleared through a raw Hibernate session, going around the adapters.
        Session sess = Config.getInstance().getSessionFactory().openSession();
        Transaction tr = sess.beginTransaction();
        ((Task) sess.load(Task.class, t)).setCategory(null);
        tr.commit();
        sess.close();
        // Without this invalidation findTaskById could return the cached bean that still holds the
        // old category.
        TaskCacheManager.getInstance().invalidateWhenUpdate(t);

        SecuredTaskBean b = am.getSecuredFindAdapterManager().findTaskById(root, t);
        assertNull(b.getCategoryId());
        assertNull(b.getWorkflowId());
        // The task is deleted so the shared database is left without it.
        am.getSecuredTaskAdapterManager().deleteTask(root, t);
    }
}
