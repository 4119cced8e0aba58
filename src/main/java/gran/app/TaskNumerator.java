package gran.app;

import gran.exception.GranException;
import gran.model.Task;
import gran.tools.Logger;

import java.util.Iterator;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

/**
 * This class is used for incrementing a task number
 */
public class TaskNumerator {

    private static TaskNumerator ourInstance;
    private final transient Logger log = new Logger(getClass());

    private int nextTaskNumber = 0;

    /**
     * Returns the singleton instance.
     * @return Returns one instance of class all times.
     */
    public synchronized static TaskNumerator getInstance() {
        if (ourInstance == null) {
            ourInstance = new TaskNumerator();
        }
        return ourInstance;
    }

    private TaskNumerator() {
    }

    /**
     * Increments the number of new task. On first call retrieves the max number of all tasks
     * and increases it by 1
     * @return Increased number
     */
    public synchronized int getNextTaskNumber() throws GranException {
        if (nextTaskNumber > 0) nextTaskNumber++; else //incrementing shared value
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                int maxTaskNumber = 0;
                for (Iterator iterator = sess.createQuery("from t in class " + Task.class.getName()).setCacheable(true).list().iterator(); iterator.hasNext();) {
                    Task t = (Task) iterator.next();
                    if (t.getNumber() != null) {
                        int num = new Integer(t.getNumber()).intValue();
                        if (num > maxTaskNumber) maxTaskNumber = num;
                    }
                }
                sess.close();
                nextTaskNumber = maxTaskNumber + 1;
            } finally {
                sess.close();
            }
        } catch (Exception ex) {
            throw new GranException(ex);
        }
        return nextTaskNumber;
    }

    /**
     * Assigns task numbers to all tasks that have none
     */
    void initTaskNumbers() throws GranException {
        log.call("initTaskNumbers");
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                for (Iterator iterator = sess.createQuery("from t in class " + Task.class.getName() + " where t.number is null order by t.submitdate asc").setCacheable(true).list().iterator(); iterator.hasNext();) {
                    Task t = (Task) iterator.next();
                    t.setNumber(new Integer(getNextTaskNumber()).toString());
                    sess.update(t);
                }
                tr.commit();
            } catch (Exception ex) {
                tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }
}
