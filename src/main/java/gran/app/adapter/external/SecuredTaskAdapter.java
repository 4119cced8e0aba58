package gran.app.adapter.external;

import gran.app.slider.Slider;
import gran.exception.GranException;
import gran.exception.TaskNotFoundException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * External adapter for tasks.
 * Driven by {@link gran.app.adapter.external.task.SecuredTaskAdapterManager}.
 */
public interface SecuredTaskAdapter {

    /**
     * Prepares the adapter for use.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /** Updates the fields of a task the session may edit. */
    public void updateTaskImpl(String sessionId, String id, String shortname, String name, String description, String hrs, String mns, String deadline, String category, String priority, String parent, String handlerId, boolean sendMail) throws GranException;

    /** Creates a subtask; returns its id. */
    public String createTaskImpl(String sessionId, String taskid, String userid, String categoryid, String name, String result) throws GranException;

    /** Deletes a task. */
    public void deleteTaskImpl(String sessionId, String taskId) throws GranException;

    /** Deletes a task the session user has just submitted and not changed since. */
    public void cancelTaskImpl(String sessionId, String taskId) throws GranException;

    /** Returns one page of the subtasks that pass a filter. */
    public Slider getTaskListImpl(String sessionId, String taskid, String filter, boolean withUDF, int pagen, String keyword, String order, Slider result) throws GranException;

    /** Returns the id of the project with the given name, or null. */
    public String findTaskIdByNameImpl(String sessionId, String name, String result) throws GranException, TaskNotFoundException;

    /** Lists the tasks (SecuredTaskBean) a task may be moved under. */
    public ArrayList getPossibleParentListImpl(String sessionId, String taskid, ArrayList result) throws GranException;

    /** Returns the chain of tasks (SecuredTaskBean) from startid (or the root) down to stopid, or null. */
    public LinkedList getTaskChainImpl(String sessionId, String startid, String stopid, LinkedList result) throws GranException;

    /** Lists the open projects (SecuredTaskBean) the session may reach. */
    public ArrayList getProjectListImpl(String sessionId, ArrayList result) throws GranException;

    /** Returns the children of a task the session may reach. */
    public HashSet getAllowedChildrenSetImpl(String sessionId, String taskid, HashSet result) throws GranException;

    /** Returns all descendants of a task the session may reach. */
    public HashSet getAllowedChildrenWithSubtasksSetImpl(String sessionId, String taskid, HashSet result) throws GranException;

    /** Returns the alias of the nearest task up the chain that has one, or "ROOT". */
    public String getProjectNameImpl(String sessionId, String id, String result) throws GranException;

    /** Finds a task by number, alias or project name. */
    public String findTaskIdByQuickGoImpl(String sessionid, String quick_go, String result) throws GranException;

    /** Returns tasks similar to a task, keyed by score. */
    public TreeMap findSimilarImpl(String sessionId, String id, TreeMap res) throws GranException;
}
