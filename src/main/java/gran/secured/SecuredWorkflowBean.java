/*
 * Wraps a workflow as a view for one session. Workflows are shared by every task, so nothing is
 * hidden; their rights are checked on the root task "1", which every user sees, so the session's
 * own personal status (and an access entry on the root) decides them.
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.cache.Action;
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

    public boolean canUpdate() throws GranException {
        return sc.canAction(Action.editWorkflow, "1");
    }
}
