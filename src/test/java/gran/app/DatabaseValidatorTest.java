/*
 * Builds rows that break the data rules on purpose, runs DatabaseValidator.validate() on the
 * shared database, and reloads each row to check what was repaired, what was left alone and what
 * was logged. It also holds the static helpers that DaemonTest, StartUpTest and TaskNumeratorTest
 * import: unique ids, saving in one transaction, loading by id, one-parameter queries and a task
 * template. Each helper opens its own Hibernate session and closes it before returning, so
 * returned objects are detached and every read sees only committed data. The tests rely on seeded
 * rows with ids "1" and "2".
 */
package gran.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gran.TestServer;
import gran.model.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

import org.junit.Before;
import org.junit.Test;

/** The repairs of DatabaseValidator.validate() on rows made wrong on purpose. */
public class DatabaseValidatorTest {
    /**
     * Appended after nanoTime, so two ids made within one clock tick still differ.
     */
    private static int n;

    @Before
    public void start() throws Exception {
        TestServer.start();
    }

    /**
     * Example: id("t") gives "jt", then the nanoTime, then the counter; p only marks the kind of
     * row.
     */
    static String id(String p) {
        return "j" + p + System.nanoTime() + n++;
    }

    /** saves new rows in one transaction */
    static void save(Object... rows) throws Exception {
        Session s = Config.getInstance().getSessionFactory().openSession();
        try {
            Transaction tr = s.beginTransaction();
            for (int i = 0; i < rows.length; i++)
                s.save(rows[i]);
            // If a save throws, commit is skipped and the session is closed with nothing
            // committed.
            tr.commit();
        } finally {
            s.close();
        }
    }

    static Object get(Class c, String id) throws Exception {
        Session s = Config.getInstance().getSessionFactory().openSession();
        try {
            // Hibernate's get returns null when no row has this id.
            return s.get(c, id);
        } finally {
            s.close();
        }
    }

    static List find(String hql, String param) throws Exception {
        Session s = Config.getInstance().getSessionFactory().openSession();
        try {
            // Binds the single positional ? as a string, so this helper only fits queries with
            // exactly one parameter.
            return s.createQuery(hql).setString(0, param).list();
        } finally {
            s.close();
        }
    }

    /**
     * Returns an unsaved task that uses seeded user "1" and task "1" and has an abudget of zero;
     * callers change fields afterwards to provoke a repair.
     */
    static Task task(String name, Category c, Status st, Timestamp submitted) throws Exception {
        Task t = new Task(id("t"), name, c, st, null, (User) get(User.class, "1"), null, (Task) get(Task.class, "1"));
        t.setSubmitdate(submitted);
        t.setAbudget(new Double(0));
        return t;
    }

    @Test
    public void tasksAndMessagesOutsideTheirWorkflowOrWithZeroFiguresAreRepaired() throws Exception {
        // a workflow with no start status and no default priority
        Workflow wf = new Workflow();
        wf.setId(id("w"));
        wf.setName("other");
        Status st = new Status();
        st.setId(id("s"));
        st.setWorkflow(wf);
        st.setIsstart(new Integer(0));
        Mstatus ms = new Mstatus();
        ms.setId(id("m"));
        ms.setWorkflow(wf);
        Resolution re = new Resolution();
        re.setId(id("r"));
        re.setMstatus(ms);
        Priority pr = new Priority();
        pr.setId(id("p"));
        pr.setWorkflow(wf);
        pr.setDef(new Integer(0));
        Category cat = new Category();
        cat.setId(id("c"));
        cat.setWorkflow(wf);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // in the seeded workflow "1" (start status "1", default priority "1") with the other's values
        Task a = task("a", (Category) get(Category.class, "1"), st, now);
        // Task a's category is in the seeded workflow, but its status, resolution and priority
        // belong to the other one; validate moves the status and priority to the seeded defaults
        // and clears the resolution.
        a.setResolution(re);
        a.setPriority(pr);
        // A null abudget is repaired to 0 and a zero budget to null, the two figure repairs
        // checked below.
        a.setAbudget(null);
        a.setBudget(new Double(0));
        // in the other workflow with the seeded workflow's values
        Task b = task("b", cat, (Status) get(Status.class, "2"), now);
        // Task b is the reverse case: with no start status or default priority to fall back on,
        // validate clears the priority and only logs the status.
        b.setPriority((Priority) get(Priority.class, "2"));
        // m0's two zero figures are cleared to null, while m1's 0.01 and 2 must stay as they are.
        Message m0 = new Message(id("g"), a, a.getSubmitter(), now, ms, new Double(0), null, null, null, null, new Double(0));
        Message m1 = new Message(id("g"), a, a.getSubmitter(), now, ms, new Double(0.01), null, null, null, null, new Double(2));
        // Saved in one transaction, with parents before the rows that refer to them.
        save(wf, st, ms, re, pr, cat, a, b, m0, m1);

        DatabaseValidator.getInstance().validate();

        // Reloaded in a new session so the assertions see what validate committed, not the objects
        // built above.
        a = (Task) get(Task.class, a.getId());
        assertEquals("1", a.getStatus().getId());
        assertNull(a.getResolution());
        assertEquals("1", a.getPriority().getId());
        assertEquals(0.0, a.getAbudget().doubleValue(), 0);
        assertNull(a.getBudget());
        b = (Task) get(Task.class, b.getId());
        assertEquals("no start status: only logged", "2", b.getStatus().getId());
        assertNull("no default priority", b.getPriority());
        m0 = (Message) get(Message.class, m0.getId());
        assertNull(m0.getHrs());
        assertNull(m0.getBudget());
        m1 = (Message) get(Message.class, m1.getId());
        assertEquals(0.01, m1.getHrs().doubleValue(), 0);
        assertEquals(2.0, m1.getBudget().doubleValue(), 0);
    }

    @Test
    public void legacyRoleIdsBecomeActionNamesAndTopLevelStatusesGetTheNewActionsOnce() throws Exception {
        Prstatus top = new Prstatus();
        top.setId(id("p"));
        Prstatus child = new Prstatus();
        child.setId(id("p"));
        // Child has top as its parent; the larger count expected for top shows the new actions go
        // only to a status with no parent.
        child.setParent(top);
        // Role values are saved as they stand, three long ids and one short number, and the
        // assertions expect each to become an action name or, for child's last one, to be removed.
        save(top, child,
                new Rolestatus(id("r"), top, "B1865C5BAF698874E0303BD58EAC7288"),
                new Rolestatus(id("r"), child, "106"),
                new Rolestatus(id("r"), child, "ACA6FE1CE0C01F72E0303BD58EAC1DB4"),
                new Rolestatus(id("r"), child, "ff808081f6d2881d00f6d28d05b70009"));
        String q = "select r.role from r in class gran.model.Rolestatus where r.prstatus=?";
        // Running validate twice and expecting the same counts both times shows the actions are
        // not added again.
        for (int run = 0; run < 2; run++) {
            DatabaseValidator.getInstance().validate();
            List roles = find(q, top.getId());
            // viewUser with its 13 user actions, and the 15 template/registration/script actions
            assertEquals(1 + 13 + 15, roles.size());
            assertTrue(roles.contains("viewUser") && roles.contains("editUserSMS") && roles.contains("viewSimilar"));
            roles = find(q, child.getId());
            // editUserPasswordHimself; viewFilter with its 7 filter actions; the last id is deleted
            assertEquals(1 + 8, roles.size());
            assertTrue(roles.contains("editUserPasswordHimself") && roles.contains("viewFilter")
                    && roles.contains("notifyFilter"));
            assertFalse(roles.contains("viewSimilar"));
        }
    }

    @Test
    public void listUdfDefaultsPointAtAnEntryOfTheirOwnList() throws Exception {
        Integer list = new Integer(3);
        // byVal's default is an entry's text, which validate replaces with the id of byVal's own
        // entry with that text.
        Udf byVal = new Udf(id("u"), "c", null, "High", null, list, null, null, null, null);
        Udf other = new Udf(id("u"), "c", null, null, null, list, null, null, null, null);
        // byVal, other and byId share the type value 3; text uses 1 and keeps its text default
        // unchanged.
        Udf text = new Udf(id("u"), "c", null, "High", null, new Integer(1), null, null, null, null);
        Udflist high = new Udflist(id("l"), "High", byVal);
        Udflist low = new Udflist(id("l"), "Low", other);
        // This id belongs to byVal's list, not to other's, so validate clears it.
        other.setDef(high.getId()); // an entry of another udf's list
        Udf byId = new Udf(id("u"), "c", null, null, null, list, null, null, null, null);
        Udflist own = new Udflist(id("l"), "Low", byId);
        // byId already names an entry of its own list by id, so it is left as it is.
        byId.setDef(own.getId());
        save(byVal, other, text, byId, high, low, own);

        DatabaseValidator.getInstance().validate();

        assertEquals(high.getId(), ((Udf) get(Udf.class, byVal.getId())).getDef());
        assertNull(((Udf) get(Udf.class, other.getId())).getDef());
        assertEquals("High", ((Udf) get(Udf.class, text.getId())).getDef());
        assertEquals(own.getId(), ((Udf) get(Udf.class, byId.getId())).getDef());
    }

    @Test
    public void aFailedRepairIsLogged() throws Exception {
        // a task without a category stops the status repair
        Task t = task("no category", null, (Status) get(Status.class, "1"), new Timestamp(System.currentTimeMillis()));
        save(t);
        // Final so the anonymous handler can add to it; only SEVERE records are kept.
        final List<LogRecord> severe = new ArrayList<LogRecord>();
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                if (r.getLevel() == Level.SEVERE)
                    severe.add(r);
            }
            public void flush() { }
            public void close() { }
        };
        // Attached to the logger named DatabaseValidator, so it receives what validate logs under
        // that name.
        Logger.getLogger("DatabaseValidator").addHandler(h);
        Session s = Config.getInstance().getSessionFactory().openSession();
        try {
            DatabaseValidator.getInstance().validate();
            Transaction tr = s.beginTransaction();
            // The broken task is removed right after validate so it cannot disturb later runs, and
            // the handler is removed in finally for the same reason.
            s.delete(s.load(Task.class, t.getId()));
            tr.commit();
        } finally {
            s.close();
            Logger.getLogger("DatabaseValidator").removeHandler(h);
        }
        // Exactly one SEVERE record, and validate returned normally: the failed repair is logged
        // once.
        assertEquals(1, severe.size());
    }
}
