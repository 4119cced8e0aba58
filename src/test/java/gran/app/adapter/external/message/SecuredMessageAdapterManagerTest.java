/*
 * Tests that messages move a task through the workflow, set its priority and budget, and add their
 * hours to its actual budget, and that deleting a message takes its hours back off. It also tests
 * that bad input or a session without an ACL stores no message. closeType writes a message type
 * and its transition straight through a Hibernate session, so each test has a fresh "Close" type.
 */
package gran.app.adapter.external.message;

import static org.junit.Assert.*;

import gran.TestServer;
import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.task.SecuredTaskAdapterManagerTest;
import gran.exception.GranException;
import gran.model.Mstatus;
import gran.model.Status;
import gran.model.Transition;
import gran.model.Workflow;
import gran.secured.SecuredMessageBean;
import gran.secured.SecuredTaskBean;

import net.sf.hibernate.Session;

import org.junit.Test;

public class SecuredMessageAdapterManagerTest {

    /**
     * A message type "Close" of the seeded workflow that moves a task from Open to Closed. The seed
     * has no transition and no code of the program makes one, so the test adds it.
     */
    static String closeType() throws Exception {
        // nanoTime keeps ids distinct across calls; the Mstatus and its Transition share this id.
        String id = "close" + System.nanoTime();
        Session s = Config.getInstance().getSessionFactory().openSession();
        try {
            net.sf.hibernate.Transaction tr = s.beginTransaction();
            Mstatus m = new Mstatus();
            m.setId(id);
            m.setName("Close");
            m.setWorkflow((Workflow) s.load(Workflow.class, "1"));
            m.setDef(new Integer(0));
            s.save(m);
            Transition t = new Transition();
            t.setId(id);
            t.setMstatus(m);
            // From status "1" to "2"; after a close message the task is expected in status "2"
            // with a close date set.
            t.setStart((Status) s.load(Status.class, "1"));
            t.setFinish((Status) s.load(Status.class, "2"));
            s.save(t);
            // Both rows are committed together before the session is closed in finally.
            tr.commit();
        } finally {
            s.close();
        }
        return id;
    }

    @Test
    public void messagesStepTheTaskAndSumTheirHours() throws Exception {
        String sid = TestServer.rootSession();
        AdapterManager am = AdapterManager.getInstance();
        SecuredMessageAdapterManager mm = am.getSecuredMessageAdapterManager();
        String task = am.getSecuredTaskAdapterManager().createTask(sid, "1", "1", "1", "M" + System.nanoTime());
        String close = closeType();

        // Hours "1" and minutes "30" give an actual budget of 1.5, shown as "1:30".
        String m1 = mm.createMessage(sid, task, "", "looked at it", "1", "30", "1", "1", null, null, null, null);
        SecuredTaskBean t = am.getSecuredFindAdapterManager().findTaskById(sid, task);
        assertEquals("1", t.getStatusId());
        assertEquals("1", t.getHandlerId());
        assertEquals("1", t.getResolutionId());
        assertEquals(1.5, t.getActualBudget().doubleValue(), 1e-6);
        assertEquals("1:30", t.getActualBudgetFmt("html"));
        assertEquals("looked at it", ((SecuredMessageBean) t.getMessages().get(0)).getDescription());

        // Two more hours give 1.5 + 2 = 3.5 actual; budget "3" gives 3.0 and priority becomes "2".
        String m2 = mm.createMessage(sid, task, close, "done", "2", "", null, null, "2", "", "3", "0");
        t = am.getSecuredFindAdapterManager().findTaskById(sid, task);
        assertEquals("2", t.getStatusId());
        assertNotNull(t.getClosedate());
        assertEquals("2", t.getPriorityId());
        assertEquals(3.0, t.getBudget().doubleValue(), 1e-6);
        assertEquals(3.5, t.getActualBudget().doubleValue(), 1e-6);
        assertEquals(2, t.getMessages().size());
        assertEquals(new Integer(2), t.getMessageCount());

        // Removing the 1.5-hour message leaves 3.5 − 1.5 = 2.0.
        mm.deleteMessage(sid, m1);
        t = am.getSecuredFindAdapterManager().findTaskById(sid, task);
        assertEquals(2.0, t.getActualBudget().doubleValue(), 1e-6);
        assertEquals(1, t.getMessages().size());
        assertNull(am.getFindAdapterManager().findMessageById(m1));
        // The remaining message keeps the Close type it was created with.
        assertEquals(close, am.getFindAdapterManager().findMessageById(m2).getMstatus().getId());
    }

    @Test
    public void refusedMessagesAreNotStored() throws Exception {
        String sid = TestServer.rootSession();
        AdapterManager am = AdapterManager.getInstance();
        SecuredMessageAdapterManager mm = am.getSecuredMessageAdapterManager();
        String task = am.getSecuredTaskAdapterManager().createTask(sid, "1", "1", "1", "N" + System.nanoTime());
        String close = closeType();
        // Each row holds hours, minutes and one more argument: the first row has non-numeric
        // hours, the second a text the manager must refuse in that later argument.
        String[][] bad = { { "x", "", "" }, { "1", "", "no date" } };
        for (int i = 0; i < bad.length; i++)
            try {
                mm.createMessage(sid, task, close, "bad", bad[i][0], bad[i][1], null, null, null, bad[i][2], null, null);
                fail("bad value " + i);
            } catch (GranException expected) {
            }
        try {
            // A user without an ACL on the task must be refused too.
            mm.createMessage(SecuredTaskAdapterManagerTest.outsiderSession(), task, close, "no access", "1", "", null, null, null, null, null, null);
            fail("no ACL");
        } catch (GranException expected) {
        }
        SecuredTaskBean t = am.getSecuredFindAdapterManager().findTaskById(sid, task);
        // No refused call may leave a message behind.
        assertEquals(0, t.getMessages().size());
    }
}
