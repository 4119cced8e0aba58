/*
 * Wraps a task filter as a view for one session. A filter is visible when its task is on sight
 * of the session and it is public (priv other than 1) or owned by the session's user; the name of
 * a filter the session may not see stays null, which callers take as "not available".
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.Filter;

public class SecuredFilterBean extends Secured {

    private String id;
    private String name;
    private String taskId;
    private String ownerId;

    /**
     * The filter and its owner must be initialized, as the callers do.
     */
    public SecuredFilterBean(Filter f, SessionContext sec) throws GranException {
        sc = sec;
        id = f.getId();
        taskId = f.getTask() != null ? f.getTask().getId() : null;
        ownerId = f.getOwner() != null ? f.getOwner().getId() : null;
        boolean priv = f.getPriv() != null && f.getPriv().intValue() == 1;
        if (taskId != null && sc.taskOnSight(taskId) && (!priv || sc.getUserId().equals(ownerId)))
            name = f.getName();
    }

    public String getId() {
        return id;
    }

    /**
     * Null when the session may not see the filter.
     */
    public String getName() {
        return name;
    }

    /**
     * A visible filter may be changed when its owner is in the session's own subtree.
     */
    public boolean canUpdate() throws GranException {
        return name != null && sc.allowedByUser(ownerId);
    }
}
