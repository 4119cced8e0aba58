/*
 * Wraps a script as a view for one session. The id and the owner's id are always kept, the latter
 * for the rights checks of the script manager; the name is copied when the owner is on sight of
 * the session.
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.Script;

public class SecuredScriptBean extends Secured {

    private String id;
    private String name;
    private String ownerId;

    public SecuredScriptBean(Script s, SessionContext sec) throws GranException {
        sc = sec;
        id = s.getId();
        ownerId = s.getOwner() != null ? s.getOwner().getId() : null;
        if (ownerId == null || sc.userOnSight(ownerId))
            name = s.getName();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    /**
     * The owner must be in the session's own subtree.
     */
    public boolean canUpdate() throws GranException {
        return sc.allowedByUser(ownerId);
    }
}
