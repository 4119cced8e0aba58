package gran.app.adapter.kernel.workflow;

import gran.app.Config;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;

/**
 * Finds the workflows that tasks inside a task can follow.
 */
public class WorkflowAdapterManager {

    private static transient Logger log = new Logger("gran.app.adapter.kernel.workflow.WorkflowAdapterManager");

    public WorkflowAdapterManager() {
    }

    /**
     * A category defined on a task can be used in that task and below it, so the workflows
     * available in a task are those of the categories defined on the task, on its ancestors, or
     * on no task.
     * @param taskId task id
     * @return workflow id Strings, each once: categories on no task first, then the task's own, then up the chain
     */
    public ArrayList availableWorkflowIdList(String taskId) throws GranException {
        log.call("availableWorkflowIdList");
        try {
            List chain = TaskCacheManager.getInstance().find(taskId).getTaskIdChain(null);
            ArrayList result = new ArrayList();
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                addNew(result, sess.createQuery("select c.workflow.id from c in class gran.model.Category where c.task is null")
                        .setCacheable(true).list());
                for (Iterator it = chain.iterator(); it.hasNext();) {
                    addNew(result, sess.createQuery("select c.workflow.id from c in class gran.model.Category where c.task=?")
                            .setString(0, (String) it.next()).setCacheable(true).list());
                }
            } finally {
                sess.close();
            }
            return result;
        } catch (GranException e) {
            throw e;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    private static void addNew(ArrayList result, List ids) {
        for (Iterator it = ids.iterator(); it.hasNext();) {
            Object id = it.next();
            if (id != null && !result.contains(id))
                result.add(id);
        }
    }
}
