/*
 * Base of every session-scoped view bean. A subclass sets sc in its constructor, makes its access
 * checks there once, and keeps related objects as ids. This class gives the session, the common
 * ordering by name and id, the conversion between dates and the long values of the SOAP beans,
 * and equality by class and id.
 */
package gran.secured;

import gran.app.session.SessionContext;

import java.io.Serializable;
import java.sql.Timestamp;

public abstract class Secured implements Serializable {

    /**
     * The session the bean was built for. It is null only in a SecuredTaskBean built without a
     * session.
     */
    protected SessionContext sc;

    protected Secured() {
    }

    public SessionContext getSecure() {
        return sc;
    }

    /**
     * The id of the wrapped object; equals and hashCode use it.
     */
    public abstract String getId();

    /**
     * Orders by name and breaks ties by id. A null name or id sorts as an empty string, so a
     * hidden name comes first; for example ("2","Bug") comes before ("1","Task") and after
     * ("1","Bug").
     */
    protected int compare(String id1, String name1, String id2, String name2) {
        int i = nvl(name1).compareTo(nvl(name2));
        return i != 0 ? i : nvl(id1).compareTo(nvl(id2));
    }

    private static String nvl(String s) {
        return s != null ? s : "";
    }

    /**
     * Turns a date into the milliseconds a SOAP bean carries; a null date becomes -1, the absent
     * marker.
     */
    protected long toMillis(Timestamp t) {
        return t != null ? t.getTime() : -1L;
    }

    /**
     * Turns milliseconds back into a date. The absent marker -1, and 0, the value of a date the
     * session may not see, give null.
     */
    protected Timestamp toTimestamp(long t) {
        return t > 0 ? new Timestamp(t) : null;
    }

    /**
     * Two beans are equal when they are of the same class and wrap the same id, whichever
     * session built them. A bean without an id equals only itself.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        String id = getId();
        return id != null && id.equals(((Secured) o).getId());
    }

    /**
     * Uses only the id, like SecuredTaskBean.hashCode; a bean without an id uses its identity.
     */
    public int hashCode() {
        String id = getId();
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
