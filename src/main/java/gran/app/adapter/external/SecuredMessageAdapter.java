package gran.app.adapter.external;

import gran.exception.GranException;

import java.util.ArrayList;

/**
 * External adapter for task messages.
 * Driven by {@link gran.app.adapter.external.message.SecuredMessageAdapterManager}.
 */
public interface SecuredMessageAdapter {

    /**
     * Prepares the adapter for use.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /** Creates a message on a task (and makes the workflow step); returns its id. */
    public String createMessageImpl(String sessionid, String taskId, String mstatus, String text,
            String hrs, String mns, String handler, String resolution,
            String priority, String deadline, String budgetHrs, String budgetMns, String result) throws GranException;

    /** Deletes a message. */
    public void deleteMessageImpl(String sessionid, String id) throws GranException;

    /** Lists the messages (SecuredMessageBean) of a task that pass a filter. */
    public ArrayList getMessageListImpl(String sessionid, String taskid, String filter, ArrayList result) throws GranException;
}
