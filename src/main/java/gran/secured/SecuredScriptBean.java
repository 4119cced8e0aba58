/*
 * Wraps a script as a view for one session: its id and the owner's id, the latter for the rights
 * checks of the script manager.
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.Script;

public class SecuredScriptBean extends Secured {

    private String id;
    private String ownerId;

    public SecuredScriptBean(Script s, SessionContext sec) throws GranException {
        sc = sec;
        id = s.getId();
        ownerId = s.getOwner() != null ? s.getOwner().getId() : null;
    }

    public String getId() {
        return id;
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
