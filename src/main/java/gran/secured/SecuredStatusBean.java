/*
 * Wraps a task state of a workflow as a view for one session. Like the workflow it belongs to,
 * nothing is hidden.
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.Status;

public class SecuredStatusBean extends Secured {

    private String id;
    private String name;

    public SecuredStatusBean(Status s, SessionContext sec) throws GranException {
        sc = sec;
        id = s.getId();
        name = s.getName();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
