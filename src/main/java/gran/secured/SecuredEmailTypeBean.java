/*
 * Wraps an e-mail type as a view for one session. The id and the owner's id are always kept, the
 * latter for the rights checks of the e-mail type manager. The name and the content type are
 * copied only when the owner is on sight of the session: the types of its own chain of managers
 * and of its subordinates.
 */
package gran.secured;

import com.vallalio.soap.bean.EmailTypeBean;

import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.EmailType;
import gran.tools.BaseWrapper;

public class SecuredEmailTypeBean extends Secured {

    private String id;
    private String name;
    private String userId;
    private String typeId;

    /**
     * The e-mail type and its content type must be initialized, as the callers do.
     */
    public SecuredEmailTypeBean(EmailType et, SessionContext sec) throws GranException {
        sc = sec;
        id = et.getId();
        userId = et.getUser() != null ? et.getUser().getId() : null;
        if (userId == null || sc.userOnSight(userId)) {
            name = et.getName();
            typeId = et.getType() != null ? et.getType().getId() : null;
        }
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public EmailTypeBean getSOAP() {
        EmailTypeBean bean = new EmailTypeBean();
        bean.setId(id);
        bean.setName(BaseWrapper.decodeString(name));
        bean.setTypeId(typeId);
        bean.setUserId(userId);
        return bean;
    }
}
