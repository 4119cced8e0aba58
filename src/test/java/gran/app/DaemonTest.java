/*
 * Checks one pass of the shared Daemon. The test saves a Subscriber whose next run lies five
 * minutes in the past with a 60-minute interval, wakes the daemon, and polls until nextrun
 * changes. It then expects nextrun moved on by exactly one interval and a mail whose subject names
 * the task in GreenMail. Rows are built and read with DatabaseValidatorTest's helpers.
 */
package gran.app;

import static gran.app.DatabaseValidatorTest.get;
import static gran.app.DatabaseValidatorTest.id;
import static gran.app.DatabaseValidatorTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gran.TestServer;
import gran.app.adapter.AdapterManager;
import gran.model.Filter;
import gran.model.Subscriber;
import gran.model.Task;
import gran.model.User;

import java.sql.Timestamp;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class DaemonTest {

    /**
     * Reloads in a new session on every call, so each poll sees what the daemon has committed.
     */
    private static long nextRun(String id) throws Exception {
        return ((Subscriber) get(Subscriber.class, id)).getNextrun().getTime();
    }

    /**
     * Scans every message GreenMail has received so far; messages without a subject are skipped.
     */
    private static boolean mailed(String subjectPart) throws Exception {
        MimeMessage[] m = TestServer.mail.getReceivedMessages();
        for (int i = 0; i < m.length; i++)
            if (m[i].getSubject() != null && m[i].getSubject().indexOf(subjectPart) >= 0)
                return true;
        return false;
    }

    @Test
    public void theDaemonMailsADueSubscriptionAndMovesItsNextRunOn() throws Exception {
        String sid = TestServer.rootSession();
        String name = id("daemon");
        String taskId = AdapterManager.getInstance().getSecuredTaskAdapterManager().createTask(sid, "1", "1", "1", name);
        // Whole seconds, five minutes back: a clock reading of 1,000,000,123 ms gives 999,700,000.
        long due = System.currentTimeMillis() / 1000 * 1000 - 5 * 60000;
        Subscriber s = new Subscriber(id("s"), (User) get(User.class, "1"), (Filter) get(Filter.class, "1"),
                (Task) get(Task.class, taskId), null, null, new Timestamp(due), new Integer(60));
        save(s);
        Daemon d = Daemon.getInstance();
        // Shortened only while waiting, and restored to (1, 0) in the finally, so a failed wait
        // does not leave the shortened setting for later tests.
        d.setRunInterval(0, 0);
        try {
            d.interrupt(); // ends the minute's sleep now
            // Polls every 100 ms for up to 300 tries, about 30 seconds, and stops as soon as
            // nextrun differs from due.
            for (int i = 0; i < 300 && nextRun(s.getId()) == due; i++)
                Thread.sleep(100);
        } finally {
            d.setRunInterval(1, 0);
        }
        // Counted from the old nextrun, not from now: 60 minutes is 3,600,000 ms past due.
        assertEquals(due + 60 * 60000, nextRun(s.getId()));
        assertTrue(mailed(name));
    }
}
