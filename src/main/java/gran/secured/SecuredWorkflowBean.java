/*
 * Wraps a workflow as a view for one session. Workflows are shared by every task, so nothing is
 * hidden.
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.Workflow;

public class SecuredWorkflowBean extends Secured {

    private String id;
    private String name;

    public SecuredWorkflowBean(Workflow w, SessionContext sec) throws GranException {
        sc = sec;
        id = w.getId();
        name = w.getName();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
