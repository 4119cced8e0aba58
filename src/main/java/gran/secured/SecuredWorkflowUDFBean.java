/*
 * Represents a UDF whose source is a workflow, scoped to one session. Workflows are shared by
 * every task, so the definition is always filled.
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.Udf;

public class SecuredWorkflowUDFBean extends SecuredUDFBean {

    public SecuredWorkflowUDFBean(Udf u, SessionContext sc) throws GranException {
        udfId = u.getId();
        this.sc = sc;
        udfSourceId = u.getUdfsource().getId();
        init(u);
    }
}
