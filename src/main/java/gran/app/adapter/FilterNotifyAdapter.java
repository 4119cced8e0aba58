package gran.app.adapter;

import gran.exception.GranException;
import gran.secured.SecuredTaskBean;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

/**
 * Adapter that builds and sends the e-mail notifications of filters and subscriptions.
 * Driven by {@link gran.app.adapter.email.FilterNotifyAdapterManager}.
 */
public interface FilterNotifyAdapter {

    /**
     * Prepares the adapter for use.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /** Builds the data map a notification template is rendered with. */
    public Map getDataMapImpl(String sessionId, SecuredTaskBean task, String filterInfo, String filterId, ArrayList items, Map result) throws GranException;

    /** Renders the text of a filter message for a task. */
    public String getMsgTextImpl(String sessionId, String filterInfo, String filterId, String taskId, String result) throws GranException;

    /** Builds the subject of a message about a task. */
    public String getMsgSubjectImpl(String sessionId, String taskid, String userid, String prefix, String result) throws GranException;

    /** Returns the content type of the messages a user receives. */
    public String getMsgTypeImpl(String sessionId, String userId, String result) throws GranException;

    /** Sends a filter message about a task from one user to another. */
    public void sendMsgImpl(String filterInfo, String filterId, String fromUser, String toUser, String taskId) throws GranException;

    /** Lists the notifications (gran.model.Notification) of a user that cover a task. */
    public LinkedList findNotificationImpl(String taskid, String userid, LinkedList result) throws GranException;

    /** Sends the notifications about a new message (or a task update when messageid is null). */
    public void sendNotificationImpl(String messageid, String taskid, String fromUser, String toUser, boolean checkMessages) throws GranException;
}
