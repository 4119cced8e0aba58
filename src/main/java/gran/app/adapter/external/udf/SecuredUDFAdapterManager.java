package gran.app.adapter.external.udf;

import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.SecuredUDFAdapter;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.Action;
import gran.cache.TaskAction;
import gran.cache.UserAction;
import gran.exception.AccessDeniedException;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.model.Udf;
import gran.model.Udflist;
import gran.model.Udfsource;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Checks arguments and session rights for user-defined fields (UDF) of tasks, users and
 * workflows, then passes each operation to every SecuredUDFAdapter of the list given at
 * construction, in list order. The create operations take no previous result, so the id the
 * last adapter returns is the answer.
 * <p>
 * The adapters check no rights, so this manager does. Task fields need the task customization
 * actions on the owning task (editTaskUdf to set a value), user fields the user customization
 * actions (editUserUdf to set a value) and the owning user inside the session user's subtree.
 * Workflows belong to no task, so workflow fields need the workflow customization actions on the
 * root task "1". A field or list entry given by id must belong to the owner the call names.
 */
public class SecuredUDFAdapterManager {

    private static transient Logger log = new Logger("gran.app.adapter.external.udf.SecuredUDFAdapterManager");

    /** The root task, where the rights over workflow fields are checked. */
    private static final String ROOT_TASK = "1";

    private ArrayList adapters = null;

    /**
     * @param adapters list of SecuredUDFAdapter, kept as given
     */
    public SecuredUDFAdapterManager(ArrayList adapters) {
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
     * Returns the owner (Udfsource) of a field; an unknown field is an invalid parameter.
     */
    private Udfsource sourceOfUdf(String udfId, String method, SessionContext sc) throws GranException {
        Udf u = AdapterManager.getInstance().getFindAdapterManager().findUdfById(udfId);
        if (u == null || u.getUdfsource() == null)
            throw new InvalidParameterException(this.getClass(), method, "udfId", sc);
        return u.getUdfsource();
    }

    /**
     * Returns the owner (Udfsource) of the field of a list entry; an unknown entry is an invalid parameter.
     */
    private Udfsource sourceOfUdflist(String udflistId, String method, SessionContext sc) throws GranException {
        Udflist l = AdapterManager.getInstance().getFindAdapterManager().findUdflistById(udflistId);
        if (l == null || l.getUdf() == null || l.getUdf().getUdfsource() == null)
            throw new InvalidParameterException(this.getClass(), method, "udflistId", sc);
        return l.getUdf().getUdfsource();
    }

    /**
     * Checks a task action on a task.
     */
    private void checkTask(TaskAction action, String taskId, String method, SessionContext sc) throws GranException {
        if (!sc.canAction(action, taskId))
            throw new AccessDeniedException(this.getClass(), method, sc);
    }

    /**
     * Checks a task action on the task owning a field; taskId, when given, must be that task.
     */
    private void checkTask(TaskAction action, Udfsource src, String taskId, String method, SessionContext sc) throws GranException {
        if (src.getTask() == null || (taskId != null && !taskId.equals(src.getTask().getId())))
            throw new InvalidParameterException(this.getClass(), method, "taskId", sc);
        checkTask(action, src.getTask().getId(), method, sc);
    }

    /**
     * Checks a user action and that the user is inside the session user's subtree.
     */
    private void checkUser(UserAction action, String userId, String method, SessionContext sc) throws GranException {
        if (!sc.canAction(action) || !sc.allowedByUser(userId))
            throw new AccessDeniedException(this.getClass(), method, sc);
    }

    /**
     * Checks a user action on the user owning a field; userId, when given, must be that user.
     */
    private void checkUser(UserAction action, Udfsource src, String userId, String method, SessionContext sc) throws GranException {
        if (src.getUser() == null || (userId != null && !userId.equals(src.getUser().getId())))
            throw new InvalidParameterException(this.getClass(), method, "userId", sc);
        checkUser(action, src.getUser().getId(), method, sc);
    }

    /**
     * Checks a workflow action (on the root task) for a field that must belong to a workflow.
     */
    private void checkWorkflow(TaskAction action, Udfsource src, String method, SessionContext sc) throws GranException {
        if (src != null && src.getWorkflow() == null)
            throw new InvalidParameterException(this.getClass(), method, "udfId", sc);
        checkTask(action, ROOT_TASK, method, sc);
    }

    /**
     * Creates a field on a task. Needs createTaskCustomization on the task.
     * @param taskId id of the task
     * @param order position, null or "" for 1
     * @param def default value, may be null
     * @param ul first list entry of a list field (type 3), may be null
     * @param required flag (a number), likewise visible and mail
     * @param type field type: 0, 5 text, 1, 4 number, 2 date, 3 list
     * @param formulaLongtext id of the Script of the field, null or "" for none
     * @return id of the new field
     */
    public String createTaskUdf(String sessionId, String taskId, String caption, String order, String def, String ul, String required, Integer type, String visible, String mail, String formulaLongtext) throws GranException {
        log.call("createTaskUdf");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "createTaskUdf", "sessionId", sc);
        notNull(taskId, "createTaskUdf", "taskId", sc);
        notNull(type, "createTaskUdf", "type", sc);
        notNull(required, "createTaskUdf", "required", sc);
        notNull(visible, "createTaskUdf", "visible", sc);
        notNull(mail, "createTaskUdf", "mail", sc);
        checkTask(Action.createTaskCustomization, taskId, "createTaskUdf", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            result = adapter.createTaskUdfImpl(sessionId, taskId, caption, order, def, ul, required, type, visible, mail, formulaLongtext);
        }
        return result;
    }

    /**
     * Deletes a field of a task. Needs deleteTaskCustomization.
     */
    public void deleteTaskUdf(String sessionId, String udfId) throws GranException {
        log.call("deleteTaskUdf");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "deleteTaskUdf", "sessionId", sc);
        notNull(udfId, "deleteTaskUdf", "udfId", sc);
        checkTask(Action.deleteTaskCustomization, sourceOfUdf(udfId, "deleteTaskUdf", sc), null, "deleteTaskUdf", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.deleteTaskUdfImpl(sessionId, udfId);
        }
    }

    /**
     * Sets the value of a field for a task. Needs editTaskUdf.
     * @param taskId id of the task the value is for
     * @param value the value as text; null or blank stores an empty value
     */
    public void setTaskUdfValue(String sessionId, String udfId, String taskId, String value) throws GranException {
        log.call("setTaskUdfValue");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "setTaskUdfValue", "sessionId", sc);
        notNull(udfId, "setTaskUdfValue", "udfId", sc);
        notNull(taskId, "setTaskUdfValue", "taskId", sc);
        checkTask(Action.editTaskUdf, taskId, "setTaskUdfValue", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.setTaskUdfValueImpl(sessionId, udfId, taskId, value);
        }
    }

    /**
     * Updates a field of a task. Needs editTaskCustomization.
     * @param script id of the Script of the field, null or "" for none
     */
    public void updateTaskUdf(String sessionId, String udfId, String caption, String order, String def, String required, String visible, String mail, String script) throws GranException {
        log.call("updateTaskUdf");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "updateTaskUdf", "sessionId", sc);
        notNull(udfId, "updateTaskUdf", "udfId", sc);
        notNull(required, "updateTaskUdf", "required", sc);
        notNull(visible, "updateTaskUdf", "visible", sc);
        notNull(mail, "updateTaskUdf", "mail", sc);
        checkTask(Action.editTaskCustomization, sourceOfUdf(udfId, "updateTaskUdf", sc), null, "updateTaskUdf", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.updateTaskUdfImpl(sessionId, udfId, caption, order, def, required, visible, mail, script);
        }
    }

    /**
     * Changes a list entry of a field of a task. Needs editTaskCustomization.
     */
    public void updateTaskUdflist(String sessionId, String taskId, String udflistId, String value) throws GranException {
        log.call("updateTaskUdflist");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "updateTaskUdflist", "sessionId", sc);
        notNull(taskId, "updateTaskUdflist", "taskId", sc);
        notNull(udflistId, "updateTaskUdflist", "udflistId", sc);
        notNull(value, "updateTaskUdflist", "value", sc);
        checkTask(Action.editTaskCustomization, sourceOfUdflist(udflistId, "updateTaskUdflist", sc), taskId, "updateTaskUdflist", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.updateTaskUdflistImpl(sessionId, taskId, udflistId, value);
        }
    }

    /**
     * Deletes a list entry of a field of a task. Needs editTaskCustomization.
     */
    public void deleteTaskUdflist(String sessionId, String taskId, String udflistId) throws GranException {
        log.call("deleteTaskUdflist");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "deleteTaskUdflist", "sessionId", sc);
        notNull(taskId, "deleteTaskUdflist", "taskId", sc);
        notNull(udflistId, "deleteTaskUdflist", "udflistId", sc);
        checkTask(Action.editTaskCustomization, sourceOfUdflist(udflistId, "deleteTaskUdflist", sc), taskId, "deleteTaskUdflist", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.deleteTaskUdflistImpl(sessionId, taskId, udflistId);
        }
    }

    /**
     * Adds a list entry to a field of a task. Needs editTaskCustomization.
     */
    public void addTaskUdflist(String sessionId, String taskId, String udfId, String value) throws GranException {
        log.call("addTaskUdflist");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "addTaskUdflist", "sessionId", sc);
        notNull(taskId, "addTaskUdflist", "taskId", sc);
        notNull(udfId, "addTaskUdflist", "udfId", sc);
        notNull(value, "addTaskUdflist", "value", sc);
        checkTask(Action.editTaskCustomization, sourceOfUdf(udfId, "addTaskUdflist", sc), taskId, "addTaskUdflist", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.addTaskUdflistImpl(sessionId, taskId, udfId, value);
        }
    }

    /**
     * Creates a field on a workflow. Needs createWorkflowCustomization on the root task.
     * @param workflowId id of the workflow
     * @param order position, null or "" for 1
     * @param def default value, may be null
     * @param ul first list entry of a list field (type 3), may be null
     * @param required flag (a number), likewise visible and mail
     * @param type field type: 0, 5 text, 1, 4 number, 2 date, 3 list
     * @param formulaLongtext id of the Script of the field, null or "" for none
     * @return id of the new field
     */
    public String createWorkflowUdf(String sessionId, String workflowId, String caption, String order, String def, String ul, String required, Integer type, String visible, String mail, String formulaLongtext) throws GranException {
        log.call("createWorkflowUdf");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "createWorkflowUdf", "sessionId", sc);
        notNull(workflowId, "createWorkflowUdf", "workflowId", sc);
        notNull(type, "createWorkflowUdf", "type", sc);
        notNull(required, "createWorkflowUdf", "required", sc);
        notNull(visible, "createWorkflowUdf", "visible", sc);
        notNull(mail, "createWorkflowUdf", "mail", sc);
        checkWorkflow(Action.createWorkflowCustomization, null, "createWorkflowUdf", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            result = adapter.createWorkflowUdfImpl(sessionId, workflowId, caption, order, def, ul, required, type, visible, mail, formulaLongtext);
        }
        return result;
    }

    /**
     * Deletes a field of a workflow. Needs deleteWorkflowCustomization.
     */
    public void deleteWorkflowUdf(String sessionId, String udfId) throws GranException {
        log.call("deleteWorkflowUdf");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "deleteWorkflowUdf", "sessionId", sc);
        notNull(udfId, "deleteWorkflowUdf", "udfId", sc);
        checkWorkflow(Action.deleteWorkflowCustomization, sourceOfUdf(udfId, "deleteWorkflowUdf", sc), "deleteWorkflowUdf", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.deleteWorkflowUdfImpl(sessionId, udfId);
        }
    }

    /**
     * Updates a field of a workflow. Needs editWorkflowCustomization.
     * @param script id of the Script of the field, null or "" for none
     */
    public void updateWorkflowUdf(String sessionId, String udfId, String caption, String order, String def, String required, String visible, String mail, String script) throws GranException {
        log.call("updateWorkflowUdf");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "updateWorkflowUdf", "sessionId", sc);
        notNull(udfId, "updateWorkflowUdf", "udfId", sc);
        notNull(required, "updateWorkflowUdf", "required", sc);
        notNull(visible, "updateWorkflowUdf", "visible", sc);
        notNull(mail, "updateWorkflowUdf", "mail", sc);
        checkWorkflow(Action.editWorkflowCustomization, sourceOfUdf(udfId, "updateWorkflowUdf", sc), "updateWorkflowUdf", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.updateWorkflowUdfImpl(sessionId, udfId, caption, order, def, required, visible, mail, script);
        }
    }

    /**
     * Changes a list entry of a field of a workflow. Needs editWorkflowCustomization.
     */
    public void updateWorkflowUdflist(String sessionId, String ownerId, String udflistId, String value) throws GranException {
        log.call("updateWorkflowUdflist");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "updateWorkflowUdflist", "sessionId", sc);
        notNull(ownerId, "updateWorkflowUdflist", "ownerId", sc);
        notNull(udflistId, "updateWorkflowUdflist", "udflistId", sc);
        notNull(value, "updateWorkflowUdflist", "value", sc);
        checkWorkflow(Action.editWorkflowCustomization, sourceOfUdflist(udflistId, "updateWorkflowUdflist", sc), "updateWorkflowUdflist", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.updateWorkflowUdflistImpl(sessionId, ownerId, udflistId, value);
        }
    }

    /**
     * Deletes a list entry of a field of a workflow. Needs editWorkflowCustomization.
     */
    public void deleteWorkflowUdflist(String sessionId, String ownerId, String udflistId) throws GranException {
        log.call("deleteWorkflowUdflist");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "deleteWorkflowUdflist", "sessionId", sc);
        notNull(ownerId, "deleteWorkflowUdflist", "ownerId", sc);
        notNull(udflistId, "deleteWorkflowUdflist", "udflistId", sc);
        checkWorkflow(Action.editWorkflowCustomization, sourceOfUdflist(udflistId, "deleteWorkflowUdflist", sc), "deleteWorkflowUdflist", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.deleteWorkflowUdflistImpl(sessionId, ownerId, udflistId);
        }
    }

    /**
     * Adds a list entry to a field of a workflow. Needs editWorkflowCustomization.
     */
    public void addWorkflowUdflist(String sessionId, String ownerId, String udfId, String value) throws GranException {
        log.call("addWorkflowUdflist");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "addWorkflowUdflist", "sessionId", sc);
        notNull(ownerId, "addWorkflowUdflist", "ownerId", sc);
        notNull(udfId, "addWorkflowUdflist", "udfId", sc);
        notNull(value, "addWorkflowUdflist", "value", sc);
        checkWorkflow(Action.editWorkflowCustomization, sourceOfUdf(udfId, "addWorkflowUdflist", sc), "addWorkflowUdflist", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.addWorkflowUdflistImpl(sessionId, ownerId, udfId, value);
        }
    }

    /**
     * Creates a field on a user. Needs createUserCustomization and the user inside the session user's subtree.
     * @param userId id of the user
     * @param order position, null or "" for 1
     * @param def default value, may be null
     * @param ul first list entry of a list field (type 3), may be null
     * @param required flag (a number), likewise visible and mail
     * @param type field type: 0, 5 text, 1, 4 number, 2 date, 3 list
     * @param script id of the Script of the field, null or "" for none
     * @return id of the new field
     */
    public String createUserUdf(String sessionId, String userId, String caption, String order, String def, String ul, String required, Integer type, String visible, String mail, String script) throws GranException {
        log.call("createUserUdf");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "createUserUdf", "sessionId", sc);
        notNull(userId, "createUserUdf", "userId", sc);
        notNull(type, "createUserUdf", "type", sc);
        notNull(required, "createUserUdf", "required", sc);
        notNull(visible, "createUserUdf", "visible", sc);
        notNull(mail, "createUserUdf", "mail", sc);
        checkUser(Action.createUserCustomization, userId, "createUserUdf", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            result = adapter.createUserUdfImpl(sessionId, userId, caption, order, def, ul, required, type, visible, mail, script);
        }
        return result;
    }

    /**
     * Deletes a field of a user. Needs deleteUserCustomization.
     */
    public void deleteUserUdf(String sessionId, String udfId) throws GranException {
        log.call("deleteUserUdf");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "deleteUserUdf", "sessionId", sc);
        notNull(udfId, "deleteUserUdf", "udfId", sc);
        checkUser(Action.deleteUserCustomization, sourceOfUdf(udfId, "deleteUserUdf", sc), null, "deleteUserUdf", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.deleteUserUdfImpl(sessionId, udfId);
        }
    }

    /**
     * Sets the value of a field for a user. Needs editUserUdf.
     * @param userId id of the user the value is for
     * @param value the value as text; null or blank stores an empty value
     */
    public void setUserUdfValue(String sessionId, String udfId, String userId, String value) throws GranException {
        log.call("setUserUdfValue");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "setUserUdfValue", "sessionId", sc);
        notNull(udfId, "setUserUdfValue", "udfId", sc);
        notNull(userId, "setUserUdfValue", "userId", sc);
        checkUser(Action.editUserUdf, userId, "setUserUdfValue", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.setUserUdfValueImpl(sessionId, udfId, userId, value);
        }
    }

    /**
     * Updates a field of a user. Needs editUserCustomization.
     * @param script id of the Script of the field, null or "" for none
     */
    public void updateUserUdf(String sessionId, String udfId, String caption, String order, String def, String required, String visible, String mail, String script) throws GranException {
        log.call("updateUserUdf");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "updateUserUdf", "sessionId", sc);
        notNull(udfId, "updateUserUdf", "udfId", sc);
        notNull(required, "updateUserUdf", "required", sc);
        notNull(visible, "updateUserUdf", "visible", sc);
        notNull(mail, "updateUserUdf", "mail", sc);
        checkUser(Action.editUserCustomization, sourceOfUdf(udfId, "updateUserUdf", sc), null, "updateUserUdf", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.updateUserUdfImpl(sessionId, udfId, caption, order, def, required, visible, mail, script);
        }
    }

    /**
     * Changes a list entry of a field of a user. Needs editUserCustomization.
     */
    public void updateUserUdflist(String sessionId, String userId, String udflistId, String value) throws GranException {
        log.call("updateUserUdflist");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "updateUserUdflist", "sessionId", sc);
        notNull(userId, "updateUserUdflist", "userId", sc);
        notNull(udflistId, "updateUserUdflist", "udflistId", sc);
        notNull(value, "updateUserUdflist", "value", sc);
        checkUser(Action.editUserCustomization, sourceOfUdflist(udflistId, "updateUserUdflist", sc), userId, "updateUserUdflist", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.updateUserUdflistImpl(sessionId, userId, udflistId, value);
        }
    }

    /**
     * Deletes a list entry of a field of a user. Needs editUserCustomization.
     */
    public void deleteUserUdflist(String sessionId, String userId, String udflistId) throws GranException {
        log.call("deleteUserUdflist");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "deleteUserUdflist", "sessionId", sc);
        notNull(userId, "deleteUserUdflist", "userId", sc);
        notNull(udflistId, "deleteUserUdflist", "udflistId", sc);
        checkUser(Action.editUserCustomization, sourceOfUdflist(udflistId, "deleteUserUdflist", sc), userId, "deleteUserUdflist", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.deleteUserUdflistImpl(sessionId, userId, udflistId);
        }
    }

    /**
     * Adds a list entry to a field of a user. Needs editUserCustomization.
     */
    public void addUserUdflist(String sessionId, String userId, String udfId, String value) throws GranException {
        log.call("addUserUdflist");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "addUserUdflist", "sessionId", sc);
        notNull(userId, "addUserUdflist", "userId", sc);
        notNull(udfId, "addUserUdflist", "udfId", sc);
        notNull(value, "addUserUdflist", "value", sc);
        checkUser(Action.editUserCustomization, sourceOfUdf(udfId, "addUserUdflist", sc), userId, "addUserUdflist", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredUDFAdapter adapter = (SecuredUDFAdapter) iter.next();
            adapter.addUserUdflistImpl(sessionId, userId, udfId, value);
        }
    }
}
