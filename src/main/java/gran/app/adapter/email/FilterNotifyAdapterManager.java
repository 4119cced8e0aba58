package gran.app.adapter.email;

import gran.app.adapter.FilterNotifyAdapter;
import gran.exception.GranException;
import gran.secured.SecuredTaskBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Passes the requests for filter messages and notifications to every FilterNotifyAdapter of the
 * list given at construction, in list order. Queries hand each adapter the previous adapter's
 * result and return the last one (null with no adapter); sending calls every adapter.
 * It checks no rights: it works for the notification jobs and for temporary sessions of the
 * recipients.
 */
public class FilterNotifyAdapterManager {

    private ArrayList adapters = null;

    /**
     * @param adapters list of FilterNotifyAdapter, kept as given
     */
    public FilterNotifyAdapterManager(ArrayList adapters) {
        this.adapters = adapters;
    }

    /**
     * Builds the data map a notification template is rendered with.
     * @param task task the message is about
     * @param filterInfo text about the filter
     * @param filterId filter id
     * @param items subtasks (SecuredTaskBean) that passed the filter
     */
    public Map getDataMap(String sessionId, SecuredTaskBean task, String filterInfo, String filterId, ArrayList items) throws GranException {
        Map result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            FilterNotifyAdapter adapter = (FilterNotifyAdapter) iter.next();
            result = adapter.getDataMapImpl(sessionId, task, filterInfo, filterId, items, result);
        }
        return result;
    }

    /**
     * Lists the notifications (gran.model.Notification) of a user that cover a task.
     */
    public LinkedList findNotification(String taskId, String userId) throws GranException {
        LinkedList result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            FilterNotifyAdapter adapter = (FilterNotifyAdapter) iter.next();
            result = adapter.findNotificationImpl(taskId, userId, result);
        }
        return result;
    }

    /**
     * Builds the subject of a message about a task.
     */
    public String getMsgSubject(String sessionId, String taskId, String userId, String prefix) throws GranException {
        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            FilterNotifyAdapter adapter = (FilterNotifyAdapter) iter.next();
            result = adapter.getMsgSubjectImpl(sessionId, taskId, userId, prefix, result);
        }
        return result;
    }

    /**
     * Renders the text of a filter message about a task.
     */
    public String getMsgText(String sessionId, String filterInfo, String filterId, String taskId) throws GranException {
        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            FilterNotifyAdapter adapter = (FilterNotifyAdapter) iter.next();
            result = adapter.getMsgTextImpl(sessionId, filterInfo, filterId, taskId, result);
        }
        return result;
    }

    /**
     * Returns the content type of the messages a user receives.
     */
    public String getMsgType(String sessionId, String userId) throws GranException {
        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            FilterNotifyAdapter adapter = (FilterNotifyAdapter) iter.next();
            result = adapter.getMsgTypeImpl(sessionId, userId, result);
        }
        return result;
    }

    /**
     * Sends a filter message about a task from one user to another.
     */
    public void sendMsg(String filterInfo, String filterId, String fromUserId, String toUserId, String taskId) throws GranException {
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            FilterNotifyAdapter adapter = (FilterNotifyAdapter) iter.next();
            adapter.sendMsgImpl(filterInfo, filterId, fromUserId, toUserId, taskId);
        }
    }

    /**
     * Sends the notifications of a user about a new message, or about a task update when
     * messageId is null.
     * @param checkMessages passed to the task filter check of each notification
     */
    public void sendNotification(String messageId, String taskId, String fromUserId, String toUserId, boolean checkMessages) throws GranException {
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            FilterNotifyAdapter adapter = (FilterNotifyAdapter) iter.next();
            adapter.sendNotificationImpl(messageId, taskId, fromUserId, toUserId, checkMessages);
        }
    }
}
