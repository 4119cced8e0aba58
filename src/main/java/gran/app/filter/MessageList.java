package gran.app.filter;

import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.exception.GranException;
import gran.secured.SecuredMessageBean;
import gran.secured.SecuredTaskBean;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The messages of one task that pass a filter. The message filter is applied only when the
 * filter's USE list holds MESSAGEFILTER; it then keeps the messages whose type is in the MSTATUS
 * list (an empty list keeps every message).
 */
public class MessageList {

    private SecuredTaskBean task;

    /**
     * @param task the task whose messages are listed
     */
    public MessageList(SecuredTaskBean task) {
        this.task = task;
    }

    /**
     * @param sessionId session the messages are shown to
     * @param fv filter settings
     * @return SecuredMessageBean objects in time order; empty without ACL access to the task
     */
    public ArrayList getMessageList(String sessionId, FValue fv) throws GranException {
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        ArrayList result = new ArrayList();
        for (Iterator it = new SecuredTaskBean(task.getId(), sc).getMessages().iterator(); it.hasNext();) {
            SecuredMessageBean msg = (SecuredMessageBean) it.next();
            if (pass(msg, fv))
                result.add(msg);
        }
        return result;
    }

    /**
     * @return true when the message passes the filter's message criteria
     */
    public boolean pass(SecuredMessageBean msg, FValue fv) throws GranException {
        if (fv == null || !fv.hasListValue(FValue.USE, FValue.MESSAGEFILTER))
            return true;
        ArrayList types = fv.getList(FValue.MSTATUS);
        return types.isEmpty() || types.contains(msg.getMstatusId());
    }
}
