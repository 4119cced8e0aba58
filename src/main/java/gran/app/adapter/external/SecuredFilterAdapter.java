package gran.app.adapter.external;

import gran.app.filter.FValue;
import gran.exception.GranException;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * External adapter for filters, their values, subscriptions and notifications.
 * Driven by {@link gran.app.adapter.external.filter.SecuredFilterAdapterManager}, which checks
 * arguments and rights first.
 */
public interface SecuredFilterAdapter {

    /**
     * Prepares the adapter for use.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /** Deletes a filter (never the default filter "1"). */
    public void deleteFilterImpl(String sessionId, String id) throws GranException;

    /** Creates a filter; returns its id. */
    public String createFilterImpl(String sessionId, String name, String description, Integer priv, String task, String owner, String type, String result) throws GranException;

    /** Copies a filter into a private filter of the session user on the given task; returns the new id. */
    public String copyFilterImpl(String sessionId, String id, String currentTaskId) throws GranException;

    /** Updates name, description and private flag of a filter. */
    public void updateFilterImpl(String sessionId, String id, String name, String description, Integer privateflag) throws GranException;

    /** Lists the filters (SecuredFilterBean) the session sees on a task and its parents. */
    public ArrayList getFilterListImpl(String sessionId, String taskid, ArrayList result) throws GranException;

    /** Reads the values of a filter. */
    public FValue getFValueImpl(String sessionId, String filter, FValue result) throws GranException;

    /** Replaces the values of a filter. */
    public void setFValueImpl(String sessionId, String filter, FValue map) throws GranException;

    /** Returns the id of the subscriber for filter, user and task, or null. */
    public String getSubscriberIdImpl(String sessionId, String filter, String userid, String taskid, String result) throws GranException;

    /** Subscribes again with the schedule of an existing subscriber. */
    public void subscribeImpl(String sessionId, String filter, String subscriberId) throws GranException;

    /** Removes the subscribers for filter, user and task. */
    public void unSubscribeImpl(String sessionId, String filter, String userid, String taskid) throws GranException;

    /** Creates a subscriber (replacing the one with the given id); returns the new id. */
    public String createSubscriberImpl(String sessionId, String id, String user, String filter, String task, Timestamp startDate, Timestamp stopDate, Timestamp nextRun, Integer interval, String result) throws GranException;

    /** Returns the id of the user's current filter on a task. */
    public String getCurrentFilterIdImpl(String sessionId, String taskid, String userid, String result) throws GranException;

    /** Sets the user's current filter on a task; returns the id of the CurrentFilter row. */
    public String setCurrentFilterImpl(String sessionId, String taskid, String userid, String filterid, String result) throws GranException;

    /** Tells whether the user has a notification for the filter on a parent of the task. */
    public boolean hasParentNotificationImpl(String sessionId, String filter, String userid, String taskid, boolean result) throws GranException;

    /** Adds a notification for filter, user and task. */
    public void setNotificationImpl(String sessionId, String filter, String userid, String taskid) throws GranException;

    /** Removes the notifications for filter, user and task. */
    public void unsetNotificationImpl(String sessionId, String filter, String userid, String taskid) throws GranException;

    /** Lists the filter types (SecuredFilterTypeBean). */
    public ArrayList getFilterTypeListImpl(String sessionId, ArrayList result) throws GranException;

    /** Tells whether the user has a notification for filter and task. */
    public boolean hasNotificationImpl(String sessionId, String filter, String userid, String taskid, boolean result) throws GranException;
}
