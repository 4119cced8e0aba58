package gran.app.adapter.external.message;

import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.SecuredMessageAdapter;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.Action;
import gran.exception.AccessDeniedException;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.model.Message;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Checks arguments and session rights for message operations, then passes each operation to every
 * SecuredMessageAdapter of the list given at construction, in list order. Queries hand each
 * adapter the previous adapter's result; the last result is returned.
 * <p>
 * createMessage is checked by the adapters themselves (createMessage on the task); deleteMessage
 * needs deleteMessage on the message's task.
 */
public class SecuredMessageAdapterManager {

    private static transient Logger log = new Logger("gran.app.adapter.external.message.SecuredMessageAdapterManager");

    private ArrayList adapters = null;

    /**
     * @param adapters list of SecuredMessageAdapter, kept as given
     */
    public SecuredMessageAdapterManager(ArrayList adapters) {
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
     * Adds a message to a task and makes the workflow step of its message type.
     * @param mstatusId message type, null or "" for the default one
     * @return id of the new message
     */
    public String createMessage(String sessionId, String taskId, String mstatusId, String text, String hrs, String mns,
            String handlerId, String resolutionId, String priorityId, String deadline, String budgetHrs, String budgetMns) throws GranException {
        log.call("createMessage");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "createMessage", "sessionId", sc);
        notNull(taskId, "createMessage", "taskId", sc);
        notNull(text, "createMessage", "text", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredMessageAdapter adapter = (SecuredMessageAdapter) iter.next();
            result = adapter.createMessageImpl(sessionId, taskId, mstatusId, text, hrs, mns, handlerId, resolutionId,
                    priorityId, deadline, budgetHrs, budgetMns, result);
        }
        return result;
    }

    /**
     * Deletes a message. Needs deleteMessage on its task.
     */
    public void deleteMessage(String sessionId, String messageId) throws GranException {
        log.call("deleteMessage");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "deleteMessage", "sessionId", sc);
        notNull(messageId, "deleteMessage", "messageId", sc);
        Message m = AdapterManager.getInstance().getFindAdapterManager().findMessageById(messageId);
        if (m == null || m.getTask() == null)
            throw new InvalidParameterException(this.getClass(), "deleteMessage", "messageId", sc);
        if (!sc.canAction(Action.deleteMessage, m.getTask().getId()))
            throw new AccessDeniedException(this.getClass(), "deleteMessage", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredMessageAdapter adapter = (SecuredMessageAdapter) iter.next();
            adapter.deleteMessageImpl(sessionId, messageId);
        }
    }

    /**
     * Lists the messages (SecuredMessageBean) of a task that pass a filter.
     */
    public ArrayList getMessageList(String sessionId, String taskId, String filterId) throws GranException {
        log.call("getMessageList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "getMessageList", "sessionId", sc);
        notNull(taskId, "getMessageList", "taskId", sc);
        notNull(filterId, "getMessageList", "filterId", sc);

        ArrayList result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredMessageAdapter adapter = (SecuredMessageAdapter) iter.next();
            result = adapter.getMessageListImpl(sessionId, taskId, filterId, result);
        }
        return result;
    }
}
