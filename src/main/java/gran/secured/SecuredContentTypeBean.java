/*
 * Wraps a mail content type (e.g. plain text or HTML) as a view for one session. Content types
 * are shared by all users, so nothing is hidden.
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.ContentType;

public class SecuredContentTypeBean extends Secured {

    private String id;

    public SecuredContentTypeBean(ContentType ct, SessionContext sec) throws GranException {
        sc = sec;
        id = ct.getId();
    }

    public String getId() {
        return id;
    }
}
