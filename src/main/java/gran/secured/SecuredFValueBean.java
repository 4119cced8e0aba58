/*
 * Carries the settings of a filter (an FValue) between the filter manager and its callers for one
 * session. The settings have no id and no owner of their own: the rights over them are those of
 * their filter, checked by the filter manager.
 */
package gran.secured;

import gran.app.filter.FValue;
import gran.app.session.SessionContext;

public class SecuredFValueBean extends Secured {

    private FValue fvalue;

    public SecuredFValueBean(FValue fv, SessionContext sec) {
        sc = sec;
        fvalue = fv;
    }

    public FValue getFValue() {
        return fvalue;
    }

    /**
     * Null: the settings are identified only by the filter they belong to, which this bean does
     * not know, so two beans are equal only when they are the same object.
     */
    public String getId() {
        return null;
    }
}
