/*
 * Represents a UDF whose source is a workflow, scoped to one session. Workflows are shared by
 * every task, so the definition is always filled; changing it needs editWorkflowCustomization,
 * checked on the root task "1" like the other workflow rights.
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.cache.Action;
import gran.exception.GranException;
import gran.model.Udf;

public class SecuredWorkflowUDFBean extends SecuredUDFBean {

    public SecuredWorkflowUDFBean(Udf u, SessionContext sc) throws GranException {
        udfId = u.getId();
        this.sc = sc;
        udfSourceId = u.getUdfsource().getId();
        init(u);
    }

    public boolean canUpdate() throws GranException {
        return sc.canAction(Action.editWorkflowCustomization, "1");
    }
}
