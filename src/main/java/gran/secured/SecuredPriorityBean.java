/*
 * Wraps a priority of a workflow as a view for one session. Like the workflow it belongs to,
 * nothing is hidden.
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.Priority;

public class SecuredPriorityBean extends Secured {

    private String id;
    private String name;

    public SecuredPriorityBean(Priority p, SessionContext sec) throws GranException {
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
}
