package gran.app.adapter.external.filter;

import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.SecuredFilterAdapter;
import gran.app.filter.FValue;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.Action;
import gran.cache.TaskAction;
import gran.exception.AccessDeniedException;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.model.Filter;
import gran.model.Subscriber;
import gran.secured.SecuredFValueBean;
import gran.secured.SecuredFilterBean;
import gran.tools.Logger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Checks arguments and session rights for filter operations, then passes each operation to every
 * SecuredFilterAdapter of the list given at construction, in list order. Queries hand each adapter
 * the previous adapter's result; the last result is returned.
 * <p>
 * The adapters check no rights, so this manager does: changes to a filter need it to be visible
 * and owned inside the session user's subtree (SecuredFilterBean.canUpdate) plus the task right
 * for the operation on the filter's task; subscriptions and notifications need the task right and
 * the subscribed user inside the session user's subtree. Reading a filter's values and the current
 * filter is left open: notifications read them in temporary sessions of other users.
 * The values of a filter travel as SecuredFValueBean to callers and as FValue to the adapters.
 */
public class SecuredFilterAdapterManager {

    private static transient Logger log = new Logger("gran.app.adapter.external.filter.SecuredFilterAdapterManager");

    private ArrayList adapters = null;

    /**
     * @param adapters list of SecuredFilterAdapter, kept as given
     */
    public SecuredFilterAdapterManager(ArrayList adapters) {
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
     * Loads a filter; an unknown id is an invalid parameter.
     */
    private Filter filter(String filterId, String method, SessionContext sc) throws GranException {
        Filter f = AdapterManager.getInstance().getFindAdapterManager().findFilterById(filterId);
        if (f == null || f.getTask() == null)
            throw new InvalidParameterException(this.getClass(), method, "filterId", sc);
        return f;
    }

    /**
     * Throws AccessDeniedException unless the session may change the filter and holds the action
     * on the filter's task.
     */
    private void checkUpdate(Filter f, TaskAction action, String method, SessionContext sc) throws GranException {
        if (!new SecuredFilterBean(f, sc).canUpdate() || !sc.canAction(action, f.getTask().getId()))
            throw new AccessDeniedException(this.getClass(), method, sc);
    }

    /**
     * Throws AccessDeniedException unless the session holds the action on the task and the user
     * is inside the session user's subtree.
     */
    private void checkUser(TaskAction action, String taskId, String userId, String method, SessionContext sc) throws GranException {
        if (!sc.canAction(action, taskId) || !sc.allowedByUser(userId))
            throw new AccessDeniedException(this.getClass(), method, sc);
    }

    /**
     * Converts a time in ms to a Timestamp; -1 means none.
     */
    private static Timestamp timestamp(long time) {
        return time == -1L ? null : new Timestamp(time);
    }

    /**
     * Deletes a filter (the default filter "1" is kept). Needs deleteFilter on its task.
     */
    public void deleteFilter(String sessionId, String filterId) throws GranException {
        log.call("deleteFilter");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "deleteFilter", "sessionId", sc);
        notNull(filterId, "deleteFilter", "filterId", sc);
        checkUpdate(filter(filterId, "deleteFilter", sc), Action.deleteFilter, "deleteFilter", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            adapter.deleteFilterImpl(sessionId, filterId);
        }
    }

    /**
     * Creates a filter on a task. Needs createFilter on the task, and createPublicFilter as well
     * unless the filter is private (priv 1); the owner must be inside the session user's subtree.
     * @return id of the new filter
     */
    public String createFilter(String sessionId, String name, String description, Integer priv, String taskId, String ownerId, String typeId) throws GranException {
        log.call("createFilter");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "createFilter", "sessionId", sc);
        notNull(name, "createFilter", "name", sc);
        notNull(taskId, "createFilter", "taskId", sc);
        notNull(ownerId, "createFilter", "ownerId", sc);
        notNull(typeId, "createFilter", "typeId", sc);
        boolean isPrivate = priv != null && priv.intValue() == 1;
        if (!sc.canAction(Action.createFilter, taskId) || (!isPrivate && !sc.canAction(Action.createPublicFilter, taskId))
                || !sc.allowedByUser(ownerId))
            throw new AccessDeniedException(this.getClass(), "createFilter", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            result = adapter.createFilterImpl(sessionId, name, description, priv, taskId, ownerId, typeId, result);
        }
        return result;
    }

    /**
     * Copies a filter the session can see into a private filter on a task. Needs copyFilter on that task.
     * @return id of the copy
     */
    public String copyFilter(String sessionId, String filterId, String currentTaskId) throws GranException {
        log.call("copyFilter");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "copyFilter", "sessionId", sc);
        notNull(filterId, "copyFilter", "filterId", sc);
        notNull(currentTaskId, "copyFilter", "currentTaskId", sc);
        Filter f = filter(filterId, "copyFilter", sc);
        if (new SecuredFilterBean(f, sc).getName() == null || !sc.canAction(Action.copyFilter, currentTaskId))
            throw new AccessDeniedException(this.getClass(), "copyFilter", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            result = adapter.copyFilterImpl(sessionId, filterId, currentTaskId);
        }
        return result;
    }

    /**
     * Updates name, description and private flag of a filter. Needs editFilter on its task.
     */
    public void updateFilter(String sessionId, String filterId, String name, String description, Integer priv) throws GranException {
        log.call("updateFilter");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "updateFilter", "sessionId", sc);
        notNull(filterId, "updateFilter", "filterId", sc);
        notNull(name, "updateFilter", "name", sc);
        checkUpdate(filter(filterId, "updateFilter", sc), Action.editFilter, "updateFilter", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            adapter.updateFilterImpl(sessionId, filterId, name, description, priv);
        }
    }

    /**
     * Lists the filters (SecuredFilterBean) of a task and its parents. Needs viewFilterList on the task.
     */
    public ArrayList getFilterList(String sessionId, String taskId) throws GranException {
        log.call("getFilterList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "getFilterList", "sessionId", sc);
        notNull(taskId, "getFilterList", "taskId", sc);
        if (!sc.canAction(Action.viewFilterList, taskId))
            throw new AccessDeniedException(this.getClass(), "getFilterList", sc);

        ArrayList result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            result = adapter.getFilterListImpl(sessionId, taskId, result);
        }
        return result;
    }

    /**
     * Reads the values of a filter.
     * @return the values wrapped for the session
     */
    public SecuredFValueBean getFValue(String sessionId, String filterId) throws GranException {
        log.call("getFValue");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "getFValue", "sessionId", sc);
        notNull(filterId, "getFValue", "filterId", sc);

        FValue result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            result = adapter.getFValueImpl(sessionId, filterId, result);
        }
        return new SecuredFValueBean(result, sc);
    }

    /**
     * Replaces the values of a filter. Needs editFilter on its task.
     */
    public void setFValue(String sessionId, String filterId, SecuredFValueBean values) throws GranException {
        log.call("setFValue");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "setFValue", "sessionId", sc);
        notNull(filterId, "setFValue", "filterId", sc);
        notNull(values, "setFValue", "values", sc);
        notNull(values.getFValue(), "setFValue", "values", sc);
        checkUpdate(filter(filterId, "setFValue", sc), Action.editFilter, "setFValue", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            adapter.setFValueImpl(sessionId, filterId, values.getFValue());
        }
    }

    /**
     * Returns the id of the subscriber for filter, user and task, or null.
     */
    public String getSubscriberId(String sessionId, String filterId, String userId, String taskId) throws GranException {
        log.call("getSubscriberId");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "getSubscriberId", "sessionId", sc);
        notNull(filterId, "getSubscriberId", "filterId", sc);
        notNull(userId, "getSubscriberId", "userId", sc);
        notNull(taskId, "getSubscriberId", "taskId", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            result = adapter.getSubscriberIdImpl(sessionId, filterId, userId, taskId, result);
        }
        return result;
    }

    /**
     * Subscribes to a filter again with the schedule of an existing subscriber. Needs
     * subscribeFilter on the subscriber's task and its user inside the session user's subtree.
     */
    public void subscribe(String sessionId, String filterId, String subscriberId) throws GranException {
        log.call("subscribe");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "subscribe", "sessionId", sc);
        notNull(filterId, "subscribe", "filterId", sc);
        notNull(subscriberId, "subscribe", "subscriberId", sc);
        Subscriber s = AdapterManager.getInstance().getFindAdapterManager().findSubscriberById(subscriberId);
        if (s == null || s.getTask() == null || s.getUser() == null)
            throw new InvalidParameterException(this.getClass(), "subscribe", "subscriberId", sc);
        checkUser(Action.subscribeFilter, s.getTask().getId(), s.getUser().getId(), "subscribe", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            adapter.subscribeImpl(sessionId, filterId, subscriberId);
        }
    }

    /**
     * Removes the subscriptions of a user to a filter on a task. Needs subscribeFilter on the
     * task and the user inside the session user's subtree.
     */
    public void unSubscribe(String sessionId, String filterId, String userId, String taskId) throws GranException {
        log.call("unSubscribe");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "unSubscribe", "sessionId", sc);
        notNull(filterId, "unSubscribe", "filterId", sc);
        notNull(userId, "unSubscribe", "userId", sc);
        notNull(taskId, "unSubscribe", "taskId", sc);
        checkUser(Action.subscribeFilter, taskId, userId, "unSubscribe", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            adapter.unSubscribeImpl(sessionId, filterId, userId, taskId);
        }
    }

    /**
     * Creates a subscription of a user to a filter on a task, replacing the subscriber with the
     * given id. Needs subscribeFilter on the task and the user inside the session user's subtree.
     * @param start first time (ms), -1 for none
     * @param stop last time (ms), -1 for none
     * @param nextRun next run (ms), -1 for none
     * @param interval interval between runs, may be null
     * @return id of the new subscriber
     */
    public String createSubscriber(String sessionId, String id, String userId, String filterId, String taskId,
            long start, long stop, long nextRun, Integer interval) throws GranException {
        log.call("createSubscriber");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "createSubscriber", "sessionId", sc);
        notNull(id, "createSubscriber", "id", sc);
        notNull(userId, "createSubscriber", "userId", sc);
        notNull(filterId, "createSubscriber", "filterId", sc);
        notNull(taskId, "createSubscriber", "taskId", sc);
        checkUser(Action.subscribeFilter, taskId, userId, "createSubscriber", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            result = adapter.createSubscriberImpl(sessionId, id, userId, filterId, taskId,
                    timestamp(start), timestamp(stop), timestamp(nextRun), interval, result);
        }
        return result;
    }

    /**
     * Returns the id of a user's current filter on a task (the default filter when none is set).
     */
    public String getCurrentFilterId(String sessionId, String taskId, String userId) throws GranException {
        log.call("getCurrentFilterId");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "getCurrentFilterId", "sessionId", sc);
        notNull(taskId, "getCurrentFilterId", "taskId", sc);
        notNull(userId, "getCurrentFilterId", "userId", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            result = adapter.getCurrentFilterIdImpl(sessionId, taskId, userId, result);
        }
        return result;
    }

    /**
     * Sets a user's current filter on a task.
     * @return id of the CurrentFilter row
     */
    public String setCurrentFilter(String sessionId, String taskId, String userId, String filterId) throws GranException {
        log.call("setCurrentFilter");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "setCurrentFilter", "sessionId", sc);
        notNull(taskId, "setCurrentFilter", "taskId", sc);
        notNull(userId, "setCurrentFilter", "userId", sc);
        notNull(filterId, "setCurrentFilter", "filterId", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            result = adapter.setCurrentFilterImpl(sessionId, taskId, userId, filterId, result);
        }
        return result;
    }

    /**
     * Tells whether a user has a notification for the filter on a parent of the task.
     */
    public boolean hasParentNotification(String sessionId, String filterId, String userId, String taskId) throws GranException {
        log.call("hasParentNotification");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "hasParentNotification", "sessionId", sc);
        notNull(filterId, "hasParentNotification", "filterId", sc);
        notNull(userId, "hasParentNotification", "userId", sc);
        notNull(taskId, "hasParentNotification", "taskId", sc);

        boolean result = false;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            result = adapter.hasParentNotificationImpl(sessionId, filterId, userId, taskId, result);
        }
        return result;
    }

    /**
     * Adds a notification of a user for a filter on a task. Needs notifyFilter on the task and
     * the user inside the session user's subtree.
     */
    public void setNotification(String sessionId, String filterId, String userId, String taskId) throws GranException {
        log.call("setNotification");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "setNotification", "sessionId", sc);
        notNull(filterId, "setNotification", "filterId", sc);
        notNull(userId, "setNotification", "userId", sc);
        notNull(taskId, "setNotification", "taskId", sc);
        checkUser(Action.notifyFilter, taskId, userId, "setNotification", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            adapter.setNotificationImpl(sessionId, filterId, userId, taskId);
        }
    }

    /**
     * Removes the notifications of a user for a filter on a task. Needs notifyFilter on the task
     * and the user inside the session user's subtree.
     */
    public void unsetNotification(String sessionId, String filterId, String userId, String taskId) throws GranException {
        log.call("unsetNotification");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "unsetNotification", "sessionId", sc);
        notNull(filterId, "unsetNotification", "filterId", sc);
        notNull(userId, "unsetNotification", "userId", sc);
        notNull(taskId, "unsetNotification", "taskId", sc);
        checkUser(Action.notifyFilter, taskId, userId, "unsetNotification", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            adapter.unsetNotificationImpl(sessionId, filterId, userId, taskId);
        }
    }

    /**
     * Lists the filter types (SecuredFilterTypeBean).
     */
    public ArrayList getFilterTypeList(String sessionId) throws GranException {
        log.call("getFilterTypeList");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "getFilterTypeList", "sessionId", sc);

        ArrayList result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            result = adapter.getFilterTypeListImpl(sessionId, result);
        }
        return result;
    }

    /**
     * Tells whether a user has a notification for a filter on a task.
     */
    public boolean hasNotification(String sessionId, String filterId, String userId, String taskId) throws GranException {
        log.call("hasNotification");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "hasNotification", "sessionId", sc);
        notNull(filterId, "hasNotification", "filterId", sc);
        notNull(userId, "hasNotification", "userId", sc);
        notNull(taskId, "hasNotification", "taskId", sc);

        boolean result = false;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredFilterAdapter adapter = (SecuredFilterAdapter) iter.next();
            result = adapter.hasNotificationImpl(sessionId, filterId, userId, taskId, result);
        }
        return result;
    }
}
