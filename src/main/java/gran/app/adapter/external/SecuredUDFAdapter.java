package gran.app.adapter.external;

import gran.exception.GranException;

/**
 * External adapter for user-defined fields of tasks, users and workflows.
 * Driven by {@link gran.app.adapter.external.udf.SecuredUDFAdapterManager}.
 */
public interface SecuredUDFAdapter {

    /**
     * Prepares the adapter for use.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /** Creates a UDF on a task; returns its id. */
    public String createTaskUdfImpl(String sessionid, String id, String caption,
            String order, String def, String ul, String required, Integer type,
            String visible, String mail, String formulaLongtext) throws GranException;

    /** Creates a UDF on a workflow; returns its id. */
    public String createWorkflowUdfImpl(String sessionid, String id, String caption,
            String order, String def, String ul, String required, Integer type,
            String visible, String mail, String formulaLongtext) throws GranException;

    /** Creates a UDF on a user; returns its id. */
    public String createUserUdfImpl(String sessionid, String id, String caption,
            String order, String def, String ul, String required, Integer type,
            String visible, String mail, String script) throws GranException;

    /** Deletes a task UDF. */
    public void deleteTaskUdfImpl(String sessionid, String udfid) throws GranException;

    /** Deletes a workflow UDF. */
    public void deleteWorkflowUdfImpl(String sessionid, String udfid) throws GranException;

    /** Deletes a user UDF. */
    public void deleteUserUdfImpl(String sessionid, String udfid) throws GranException;

    /** Sets the value of a UDF for a task. */
    public void setTaskUdfValueImpl(String sessionid, String udfid, String source, String value) throws GranException;

    /** Sets the value of a UDF for a user. */
    public void setUserUdfValueImpl(String sessionid, String udfid, String source, String value) throws GranException;

    /** Updates a task UDF. */
    public void updateTaskUdfImpl(String sessionid, String id, String caption,
            String order, String def, String required, String visible,
            String mail, String script) throws GranException;

    /** Updates a workflow UDF. */
    public void updateWorkflowUdfImpl(String sessionid, String id, String caption,
            String order, String def, String required, String visible,
            String mail, String script) throws GranException;

    /** Updates a user UDF. */
    public void updateUserUdfImpl(String sessionid, String id, String caption,
            String order, String def, String required, String visible,
            String mail, String script) throws GranException;

    /** Changes a list entry of a task UDF. */
    public void updateTaskUdflistImpl(String sessionid, String taskid, String id, String value) throws GranException;

    /** Changes a list entry of a user UDF. */
    public void updateUserUdflistImpl(String sessionid, String userid, String id, String value) throws GranException;

    /** Changes a list entry of a workflow UDF. */
    public void updateWorkflowUdflistImpl(String sessionid, String taskid, String id, String value) throws GranException;

    /** Deletes a list entry of a task UDF. */
    public void deleteTaskUdflistImpl(String sessionid, String taskid, String udflistId) throws GranException;

    /** Deletes a list entry of a user UDF. */
    public void deleteUserUdflistImpl(String sessionid, String userid, String udflistId) throws GranException;

    /** Deletes a list entry of a workflow UDF. */
    public void deleteWorkflowUdflistImpl(String sessionid, String taskid, String udflistId) throws GranException;

    /** Adds a list entry to a task UDF. */
    public void addTaskUdflistImpl(String sessionid, String taskid, String udfid, String val) throws GranException;

    /** Adds a list entry to a user UDF. */
    public void addUserUdflistImpl(String sessionid, String userid, String udfid, String val) throws GranException;

    /** Adds a list entry to a workflow UDF. */
    public void addWorkflowUdflistImpl(String sessionid, String taskid, String udfid, String val) throws GranException;
}
