package gran.app.adapter.kernel.task;

import gran.app.Config;
import gran.exception.GranException;
import gran.tools.Logger;

import java.util.List;

import net.sf.hibernate.Session;

/**
 * Task lookups that need no session: by task number, by alias (short name), and the number of
 * messages of a task.
 */
public class TaskAdapterManager {

    private static transient Logger log = new Logger("gran.app.adapter.kernel.task.TaskAdapterManager");

    public TaskAdapterManager() {
    }

    /**
     * @param number a task number; leading zeros and surrounding blanks are ignored
     * @return id of the task with that number, or null when the text is no number or no task has it
     */
    public String findByNumber(String number) throws GranException {
        log.call("findByNumber");
        if (number == null)
            return null;
        String normalized;
        try {
            normalized = Long.toString(Long.parseLong(number.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
        return firstId("select t.id from t in class gran.model.Task where t.number=?", normalized);
    }

    /**
     * @param shortname a task alias
     * @return id of the first task with that alias, or null
     */
    public String findByShortName(String shortname) throws GranException {
        log.call("findByShortName");
        if (shortname == null)
            return null;
        return firstId("select t.id from t in class gran.model.Task where t.shortname=? order by t.id", shortname);
    }

    /**
     * @return the number of messages of the task
     */
    public int getMessageCount(String taskId) throws GranException {
        log.call("getMessageCount");
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List l = sess.createQuery("select count(m.id) from m in class gran.model.Message where m.task=?")
                        .setString(0, taskId).list();
                return l.isEmpty() || l.get(0) == null ? 0 : ((Number) l.get(0)).intValue();
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    private String firstId(String hql, String value) throws GranException {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List l = sess.createQuery(hql).setString(0, value).setCacheable(true).list();
                return l.isEmpty() ? null : (String) l.get(0);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }
}
