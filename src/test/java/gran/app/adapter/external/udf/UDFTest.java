/*
 * Tests user-defined fields through the secured UDF adapter manager: fields of a task, a workflow
 * and a user are created, filled, renamed and deleted, and the entries of list fields are added,
 * renamed and removed. Helpers read state back on their own: entries queries Udflist rows through
 * a Hibernate session, view and udf build a SecuredTaskBean for a session and read its values or
 * field definitions. The second test also checks that a value its type can't take is refused while
 * the old value stays, and that a user whose prstatus grants only viewTaskUdf is denied. Fixture
 * helpers such as task, unique, user and logon come in by static import.
 */
package gran.app.adapter.external.udf;

import static gran.app.adapter.external.Fixture.*;
import static org.junit.Assert.*;

import gran.TestServer;
import gran.app.Config;
import gran.app.session.SessionManager;
import gran.exception.AccessDeniedException;
import gran.exception.GranException;
import gran.model.Udflist;
import gran.secured.SecuredTaskBean;
import gran.secured.SecuredUDFBean;
import gran.secured.SecuredUDFValueBean;
import gran.tools.formatter.DateFormatter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;

import org.junit.Test;

public class UDFTest {

    /** @return value text to list entry id of the entries of a field */
    static HashMap entries(String udf) throws Exception {
        HashMap m = new HashMap();
        // A separate Hibernate session, closed in finally whether or not the query fails.
        Session sess = Config.getInstance().getSessionFactory().openSession();
        try {
            List l = sess.createQuery("from l in class gran.model.Udflist where l.udf=?").setString(0, udf).list();
            for (Iterator it = l.iterator(); it.hasNext();) {
                Udflist e = (Udflist) it.next();
                m.put(e.getVal(), e.getId());
            }
        } finally {
            sess.close();
        }
        return m;
    }

    /** @return the task's field values as the session sees them, field id to text */
    static HashMap view(String sid, String task) throws Exception {
        // Keys are field ids; each text comes from getString given the task bean.
        SecuredTaskBean t = new SecuredTaskBean(task, SessionManager.getInstance().getSessionContext(sid));
        HashMap m = new HashMap();
        for (Iterator it = t.getUDFValues().values().iterator(); it.hasNext();) {
            SecuredUDFValueBean v = (SecuredUDFValueBean) it.next();
            m.put(v.getId(), v.getString(t));
        }
        return m;
    }

    /**
     * Gives null when the task has no field with this id, which is how deletion is checked.
     */
    static SecuredUDFBean udf(String sid, String task, String id) throws Exception {
        ArrayList l = new SecuredTaskBean(task, SessionManager.getInstance().getSessionContext(sid)).getUDFs();
        for (Iterator it = l.iterator(); it.hasNext();) {
            SecuredUDFBean u = (SecuredUDFBean) it.next();
            if (u.getId().equals(id))
                return u;
        }
        return null;
    }

    @Test
    public void taskAndWorkflowFieldsOfEachType() throws Exception {
        String root = TestServer.rootSession();
        SecuredUDFAdapterManager um = am().getSecuredUDFAdapterManager();
        String task = task(root, unique("Fields"));
        // A fixed instant in GMT and English gives the text the date field is expected to show.
        String date = new DateFormatter("GMT", "en").parse(new Timestamp(1700000000000L));
        // Values by type index 0 to 5; index 3 is the list field, filled with its entry id once
        // that is known.
        String[] values = { "text", "1,234.5", date, null, "2.5", "long text" };
        String[] ids = new String[6];
        for (int t = 0; t < 6; t++)
            ids[t] = um.createTaskUdf(root, task, "c" + t, "" + t, null, t == 3 ? "A" : null, "0", new Integer(t), "1", "1", null);
        um.addTaskUdflist(root, task, ids[3], "B");
        String b = (String) entries(ids[3]).get("B");
        // A list field is set by entry id, not by text.
        values[3] = b;
        for (int t = 0; t < 6; t++)
            um.setTaskUdfValue(root, ids[t], task, values[t]);
        // The view shows the entry's text, so the expected value goes back to "B".
        values[3] = "B";
        HashMap seen = view(root, task);
        for (int t = 0; t < 6; t++)
            assertEquals(values[t], seen.get(ids[t]));

        // Renaming the entry changes what the task shows without setting the value again.
        um.updateTaskUdflist(root, task, b, "B2");
        assertEquals("B2", view(root, task).get(ids[3]));
        um.deleteTaskUdflist(root, task, (String) entries(ids[3]).get("A"));
        // With "A" deleted only the renamed "B2" is left.
        assertEquals(1, entries(ids[3]).size());
        um.updateTaskUdf(root, ids[0], "renamed", "9", " d ", "1", "1", "0", null);
        SecuredUDFBean u0 = udf(root, task, ids[0]);
        assertEquals("renamed", u0.getCaption());
        // The default " d " is stored trimmed, and the order text "9" reads back as Integer 9.
        assertEquals("d", u0.getDef());
        assertEquals(new Integer(9), u0.getOrder());
        um.deleteTaskUdf(root, ids[5]);
        assertNull(udf(root, task, ids[5]));

        // a workflow field shows on the tasks of the workflow
        String w = um.createWorkflowUdf(root, "1", "wf", "1", null, "X", "0", new Integer(3), "1", "0", null);
        // The finally removes the workflow field even if an assertion fails, so it doesn't stay on
        // the workflow's tasks.
        try {
            um.addWorkflowUdflist(root, "1", w, "Y");
            // Set by the entry id of "Y", looked up through the helper.
            um.setTaskUdfValue(root, w, task, (String) entries(w).get("Y"));
            um.updateWorkflowUdflist(root, "1", (String) entries(w).get("Y"), "Z");
            assertEquals("Z", view(root, task).get(w));
            um.deleteWorkflowUdflist(root, "1", (String) entries(w).get("X"));
            um.updateWorkflowUdf(root, w, "wf2", "1", "", "0", "1", "0", null);
            assertEquals("wf2", udf(root, task, w).getCaption());
        } finally {
            um.deleteWorkflowUdf(root, w);
        }
        assertNull(udf(root, task, w));
    }

    @Test
    public void badValuesRightsAndUserFields() throws Exception {
        String root = TestServer.rootSession();
        SecuredUDFAdapterManager um = am().getSecuredUDFAdapterManager();
        String task = task(root, unique("Bad"));
        // Type 4 is the numeric field and type 2 the date field, as the values of the first test
        // show.
        String num = um.createTaskUdf(root, task, "n", "1", null, null, "0", new Integer(4), "1", "0", null);
        String day = um.createTaskUdf(root, task, "d", "2", null, null, "0", new Integer(2), "1", "0", null);
        um.setTaskUdfValue(root, num, task, "7");
        // a value the type can't take is refused and the old one stays
        String[][] bad = { { num, "1,5" }, { day, "yesterday" }, { day, "12/31/24 17:00" } };
        for (int i = 0; i < bad.length; i++) {
            try {
                um.setTaskUdfValue(root, bad[i][0], task, bad[i][1]);
                fail(bad[i][1]);
            } catch (GranException e) {
            }
        }
        assertEquals("7", view(root, task).get(num));
        // The date field never got a value, so the view has no entry for it.
        assertNull(view(root, task).get(day));

        // user fields: the field of root, made, filled, read, deleted
        String uf = um.createUserUdf(root, "1", unique("u"), "1", null, null, "0", new Integer(0), "1", "0", null);
        try {
            um.setUserUdfValue(root, uf, "1", "seen");
            ArrayList l = new ArrayList();
            l.add(am().getFindAdapterManager().findUdfById(uf));
            // Read back through the kernel UDF adapter, whose result is a map keyed by field id.
            assertEquals("seen", ((gran.app.adapter.kernel.udf.UDFValue) am().getUDFAdapterManager().getUDFValues("1", 2, l).get(uf)).getValue());
            um.updateUserUdf(root, uf, "u2", "1", "", "0", "1", "0", null);
            assertEquals("u2", am().getFindAdapterManager().findUdfById(uf).getCaption());
        } finally {
            um.deleteUserUdf(root, uf);
        }
        assertNull(am().getFindAdapterManager().findUdfById(uf));

        // a user without the customization and value rights; root is no field owner of his
        String login = unique("d");
        // The user's prstatus grants only viewTaskUdf.
        String u = user(root, login, null, prstatus(new String[] { "viewTaskUdf" }));
        try {
            String s = logon(login);
            try {
                um.createTaskUdf(s, task, "x", "1", null, null, "0", new Integer(0), "1", "0", null);
                fail();
            } catch (AccessDeniedException e) {
            }
            try {
                um.setTaskUdfValue(s, num, task, "8");
                fail();
            } catch (AccessDeniedException e) {
            }
            try {
                um.createUserUdf(s, "1", "x", "1", null, null, "0", new Integer(0), "1", "0", null);
                fail();
            } catch (AccessDeniedException e) {
            }
        } finally {
            // Runs the fixture's update on the test user with root's session whether or not the
            // checks passed.
            update(root, u, login, null, "1", false);
        }
    }
}
