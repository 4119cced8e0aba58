/*
 * Wraps a personal status (the role set of users) as a view for one session. Personal statuses
 * are shared by all users, so nothing is hidden.
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.Prstatus;

public class SecuredPrstatusBean extends Secured {

    private String id;

    public SecuredPrstatusBean(Prstatus p, SessionContext sec) throws GranException {
        sc = sec;
        id = p.getId();
    }

    public String getId() {
        return id;
    }
}
