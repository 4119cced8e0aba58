/*
 * Wraps a resolution of a message type as a view for one session. Like the workflow it belongs
 * to, nothing is hidden. Resolutions sort by name, then id.
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.Resolution;

public class SecuredResolutionBean extends Secured implements Comparable {

    private String id;
    private String name;
    private boolean def;

    public SecuredResolutionBean(Resolution r, SessionContext sec) throws GranException {
        sc = sec;
        id = r.getId();
        name = r.getName();
        def = r.getDef() != null && r.getDef().intValue() == 1;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Whether this is the default resolution of its message type.
     */
    public boolean isDefault() {
        return def;
    }

    public int compareTo(Object o) {
        SecuredResolutionBean r = (SecuredResolutionBean) o;
        return compare(id, name, r.getId(), r.getName());
    }
}
