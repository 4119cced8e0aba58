package gran.app.adapter.external.task;

import gran.app.adapter.external.SecuredTaskAdapter;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.app.slider.Slider;
import gran.cache.Action;
import gran.exception.AccessDeniedException;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.exception.TaskNotFoundException;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Checks arguments and session rights for task operations, then passes each operation to every
 * SecuredTaskAdapter of the list given at construction, in list order. Queries hand each adapter
 * the previous adapter's result; the last result is returned.
 * <p>
 * The adapters check the field rights of updateTask, the ACL of deleteTask and the submitter of
 * cancelTask themselves; those checks are not repeated here.
 */
public class SecuredTaskAdapterManager {

    private static transient Logger log = new Logger("gran.app.adapter.external.task.SecuredTaskAdapterManager");

    private ArrayList adapters = null;

    /**
     * @param adapters list of SecuredTaskAdapter, kept as given
     */
    public SecuredTaskAdapterManager(ArrayList adapters) {
        this.adapters = adapters;
    }

    /**
     * Throws InvalidParameterException when the value is null.
     */
    private void notNull(Object value, String method, String param, SessionContext sc) throws GranException {
        if (value == null)
            throw new InvalidParameterException(this.getClass(), method, param, sc);
    }

    /**
     * Updates a task; each field changes only where the session has the right for it.
     */
    public void updateTask(String sessionId, String taskId, String shortname, String name, String description,
            String hrs, String mns, String deadline, String categoryId, String priorityId, String parentId,
            String handlerId, boolean sendMail) throws GranException {
        log.call("updateTask");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "updateTask", "sessionId", sc);
        notNull(taskId, "updateTask", "taskId", sc);
        notNull(categoryId, "updateTask", "categoryId", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            adapter.updateTaskImpl(sessionId, taskId, shortname, name, description, hrs, mns, deadline,
                    categoryId, priorityId, parentId, handlerId, sendMail);
        }
    }

    /**
     * Creates a subtask. Needs createTask on the parent task.
     * @return id of the new task
     */
    public String createTask(String sessionId, String parentTaskId, String userId, String categoryId, String name) throws GranException {
        log.call("createTask");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "createTask", "sessionId", sc);
        notNull(parentTaskId, "createTask", "parentTaskId", sc);
        notNull(userId, "createTask", "userId", sc);
        notNull(categoryId, "createTask", "categoryId", sc);
        notNull(name, "createTask", "name", sc);
        if (!sc.canAction(Action.createTask, parentTaskId))
            throw new AccessDeniedException(this.getClass(), "createTask", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            result = adapter.createTaskImpl(sessionId, parentTaskId, userId, categoryId, name, result);
        }
        return result;
    }

    /**
     * Deletes a task. Needs deleteTask on it.
     */
    public void deleteTask(String sessionId, String taskId) throws GranException {
        log.call("deleteTask");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "deleteTask", "sessionId", sc);
        notNull(taskId, "deleteTask", "taskId", sc);
        if (!sc.canAction(Action.deleteTask, taskId))
            throw new AccessDeniedException(this.getClass(), "deleteTask", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            adapter.deleteTaskImpl(sessionId, taskId);
        }
    }

    /**
     * Deletes a task the session user has just submitted and not changed since.
     */
    public void cancelTask(String sessionId, String taskId) throws GranException {
        log.call("cancelTask");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "cancelTask", "sessionId", sc);
        notNull(taskId, "cancelTask", "taskId", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            adapter.cancelTaskImpl(sessionId, taskId);
        }
    }

    /**
     * Returns a page of the subtasks of a task that pass a filter.
     * @param keyword search text, may be null
     * @param order sort order, may be null
     */
    public Slider getTaskList(String sessionId, String taskId, String filterId, boolean withUDF, int page, String keyword, String order) throws GranException {
        log.call("getTaskList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "getTaskList", "sessionId", sc);
        notNull(taskId, "getTaskList", "taskId", sc);
        notNull(filterId, "getTaskList", "filterId", sc);

        Slider result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            result = adapter.getTaskListImpl(sessionId, taskId, filterId, withUDF, page, keyword, order, result);
        }
        return result;
    }

    /**
     * Returns the id of the open project with the given name, or null.
     */
    public String findTaskIdByName(String sessionId, String name) throws GranException, TaskNotFoundException {
        log.call("findTaskIdByName");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "findTaskIdByName", "sessionId", sc);
        notNull(name, "findTaskIdByName", "name", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            result = adapter.findTaskIdByNameImpl(sessionId, name, result);
        }
        return result;
    }

    /**
     * Lists the tasks (SecuredTaskBean) a task may be moved under.
     */
    public ArrayList getPossibleParentList(String sessionId, String taskId) throws GranException {
        log.call("getPossibleParentList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "getPossibleParentList", "sessionId", sc);
        notNull(taskId, "getPossibleParentList", "taskId", sc);

        ArrayList result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            result = adapter.getPossibleParentListImpl(sessionId, taskId, result);
        }
        return result;
    }

    /**
     * Returns the tasks (SecuredTaskBean) from startId, or from the root when startId is null,
     * down to stopId, root first; null when startId is not above stopId.
     */
    public LinkedList getTaskChain(String sessionId, String startId, String stopId) throws GranException {
        log.call("getTaskChain");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "getTaskChain", "sessionId", sc);
        notNull(stopId, "getTaskChain", "stopId", sc);

        LinkedList result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            result = adapter.getTaskChainImpl(sessionId, startId, stopId, result);
        }
        return result;
    }

    /**
     * Lists the open projects (SecuredTaskBean) the session may reach.
     */
    public ArrayList getProjectList(String sessionId) throws GranException {
        log.call("getProjectList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "getProjectList", "sessionId", sc);

        ArrayList result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            result = adapter.getProjectListImpl(sessionId, result);
        }
        return result;
    }

    /**
     * Returns the children (SecuredTaskBean) of a task the session may reach.
     */
    public HashSet getAllowedChildrenSet(String sessionId, String taskId) throws GranException {
        log.call("getAllowedChildrenSet");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "getAllowedChildrenSet", "sessionId", sc);
        notNull(taskId, "getAllowedChildrenSet", "taskId", sc);

        HashSet result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            result = adapter.getAllowedChildrenSetImpl(sessionId, taskId, result);
        }
        return result;
    }

    /**
     * Returns all descendants (SecuredTaskBean) of a task the session may reach.
     */
    public HashSet getAllowedChildrenWithSubtasksSet(String sessionId, String taskId) throws GranException {
        log.call("getAllowedChildrenWithSubtasksSet");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "getAllowedChildrenWithSubtasksSet", "sessionId", sc);
        notNull(taskId, "getAllowedChildrenWithSubtasksSet", "taskId", sc);

        HashSet result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            result = adapter.getAllowedChildrenWithSubtasksSetImpl(sessionId, taskId, result);
        }
        return result;
    }

    /**
     * Returns the alias of the nearest task up the chain that has one, or "ROOT".
     */
    public String getProjectName(String sessionId, String taskId) throws GranException {
        log.call("getProjectName");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "getProjectName", "sessionId", sc);
        notNull(taskId, "getProjectName", "taskId", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            result = adapter.getProjectNameImpl(sessionId, taskId, result);
        }
        return result;
    }

    /**
     * Finds a task by number, alias or project name.
     * @param quickGo the text typed, may be null or empty (no task)
     * @return the task id, or null
     */
    public String findTaskIdByQuickGo(String sessionId, String quickGo) throws GranException {
        log.call("findTaskIdByQuickGo");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "findTaskIdByQuickGo", "sessionId", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            result = adapter.findTaskIdByQuickGoImpl(sessionId, quickGo, result);
        }
        return result;
    }

    /**
     * Returns the tasks (SecuredTaskBean) similar to a task, keyed by score. Needs viewSimilar on it.
     */
    public TreeMap findSimilar(String sessionId, String taskId) throws GranException {
        log.call("findSimilar");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "findSimilar", "sessionId", sc);
        notNull(taskId, "findSimilar", "taskId", sc);
        if (!sc.canAction(Action.viewSimilar, taskId))
            throw new AccessDeniedException(this.getClass(), "findSimilar", sc);

        TreeMap result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredTaskAdapter adapter = (SecuredTaskAdapter) iter.next();
            result = adapter.findSimilarImpl(sessionId, taskId, result);
        }
        return result;
    }
}
