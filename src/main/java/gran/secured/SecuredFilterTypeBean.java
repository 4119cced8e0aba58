/*
 * Wraps a filter type as a view for one session. Filter types are shared by all users, so
 * nothing is hidden.
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.FilterType;

public class SecuredFilterTypeBean extends Secured {

    private String id;

    public SecuredFilterTypeBean(FilterType ft, SessionContext sec) throws GranException {
        sc = sec;
        id = ft.getId();
    }

    public String getId() {
        return id;
    }
}
