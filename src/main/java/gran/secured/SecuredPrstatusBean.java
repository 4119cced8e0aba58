/*
 * Wraps a personal status (the role set of users) as a view for one session. Personal statuses
 * are shared by all users, so nothing is hidden; changing one needs the editStatus action.
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.cache.Action;
import gran.exception.GranException;
import gran.model.Prstatus;

public class SecuredPrstatusBean extends Secured {

    private String id;
    private String name;

    public SecuredPrstatusBean(Prstatus p, SessionContext sec) throws GranException {
        sc = sec;
        id = p.getId();
        name = p.getName();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean canUpdate() throws GranException {
        return sc.canAction(Action.editStatus);
    }
}
