/*
 * Saves two unnumbered tasks dated one and two days ahead and records the highest number already
 * in use. It then runs TaskNumerator.initTaskNumbers() and checks that the two tasks get
 * consecutive numbers above that maximum, in submit-date order. Finally it checks that a task
 * created through the adapter afterwards gets the next number.
 */
package gran.app;

import static gran.app.DatabaseValidatorTest.find;
import static gran.app.DatabaseValidatorTest.get;
import static gran.app.DatabaseValidatorTest.save;
import static gran.app.DatabaseValidatorTest.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gran.TestServer;
import gran.app.adapter.AdapterManager;
import gran.model.Category;
import gran.model.Status;
import gran.model.Task;

import java.sql.Timestamp;
import java.util.Iterator;

import org.junit.Test;

public class TaskNumeratorTest {

    private static int number(String taskId) throws Exception {
        // Numbers are stored as strings; parseInt throws if the task has none.
        return Integer.parseInt(((Task) get(Task.class, taskId)).getNumber());
    }

    @Test
    public void tasksWithoutNumberAreNumberedBySubmitDateAndNewTasksGetTheNextNumber() throws Exception {
        String sid = TestServer.rootSession();
        Category c = (Category) get(Category.class, "1");
        Status st = (Status) get(Status.class, "1");
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        Task later = task("later", c, st, new Timestamp(now + 2 * day));
        Task earlier = task("earlier", c, st, new Timestamp(now + day));
        // Saved later-first, so only numbering by submit date, not by save order, gives earlier
        // the smaller number.
        save(later, earlier);
        int max = 0;
        // Collects the highest number in use, skipping tasks that have none.
        for (Iterator it = find("select t.number from t in class gran.model.Task where t.id<>?", "").iterator(); it.hasNext();) {
            String n = (String) it.next();
            if (n != null)
                max = Math.max(max, Integer.parseInt(n));
        }

        TaskNumerator.getInstance().initTaskNumbers();

        int first = number(earlier.getId());
        // Example: with a maximum of 40, earlier may get 41, later must then get 42 and the new
        // task 43.
        assertTrue(first > max);
        assertEquals(first + 1, number(later.getId()));
        String id = AdapterManager.getInstance().getSecuredTaskAdapterManager().createTask(sid, "1", "1", "1", "next");
        assertEquals(first + 2, number(id));
    }
}
