package gran.app.adapter.external.mailimport;

import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.SecuredMailImportAdapter;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.Action;
import gran.exception.AccessDeniedException;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.model.MailImport;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Checks arguments and session rights for the mail import rules of tasks, then passes each
 * operation to every SecuredMailImportAdapter of the list given at construction, in list order.
 * The adapters check no rights; every operation needs importTask on the rule's task.
 */
public class SecuredMailImportAdapterManager {

    private static transient Logger log = new Logger("gran.app.adapter.external.mailimport.SecuredMailImportAdapterManager");

    private ArrayList adapters = null;

    /**
     * @param adapters list of SecuredMailImportAdapter, kept as given
     */
    public SecuredMailImportAdapterManager(ArrayList adapters) {
        this.adapters = adapters;
    }

    /**
     * Throws InvalidParameterException when the value is null.
     */
    private void notNull(Object value, String method, String param, SessionContext sc) throws GranException {
        if (value == null)
            throw new InvalidParameterException(this.getClass(), method, param, sc);
    }

    /**
     * Creates the mail import rule of a task.
     * @param searchIn where the keywords are looked for, a number
     * @return id of the new rule
     */
    public String createMailImport(String sessionId, String taskId, String keywords, String searchIn, String categoryId) throws GranException {
        log.call("createMailImport");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "createMailImport", "sessionId", sc);
        notNull(taskId, "createMailImport", "taskId", sc);
        notNull(keywords, "createMailImport", "keywords", sc);
        notNull(searchIn, "createMailImport", "searchIn", sc);
        notNull(categoryId, "createMailImport", "categoryId", sc);
        if (!sc.canAction(Action.importTask, taskId))
            throw new AccessDeniedException(this.getClass(), "createMailImport", sc);

        String result = null;
        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredMailImportAdapter adapter = (SecuredMailImportAdapter) iter.next();
            result = adapter.createMailImportImpl(sessionId, taskId, keywords, searchIn, categoryId, result);
        }
        return result;
    }

    /**
     * Updates a mail import rule.
     * @param mailImportId id of the rule
     */
    public void updateMailImport(String sessionId, String mailImportId, String keywords, String searchIn, String categoryId) throws GranException {
        log.call("updateMailImport");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "updateMailImport", "sessionId", sc);
        notNull(mailImportId, "updateMailImport", "mailImportId", sc);
        notNull(keywords, "updateMailImport", "keywords", sc);
        notNull(searchIn, "updateMailImport", "searchIn", sc);
        notNull(categoryId, "updateMailImport", "categoryId", sc);
        MailImport mi = AdapterManager.getInstance().getFindAdapterManager().findMailImportById(mailImportId);
        if (mi == null || mi.getTask() == null)
            throw new InvalidParameterException(this.getClass(), "updateMailImport", "mailImportId", sc);
        if (!sc.canAction(Action.importTask, mi.getTask().getId()))
            throw new AccessDeniedException(this.getClass(), "updateMailImport", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredMailImportAdapter adapter = (SecuredMailImportAdapter) iter.next();
            adapter.updateMailImportImpl(sessionId, mailImportId, keywords, searchIn, categoryId);
        }
    }

    /**
     * Deletes the mail import rule of a task.
     * @param taskId id of the task whose rule is deleted
     */
    public void deleteMailImport(String sessionId, String taskId) throws GranException {
        log.call("deleteMailImport");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        notNull(sessionId, "deleteMailImport", "sessionId", sc);
        notNull(taskId, "deleteMailImport", "taskId", sc);
        if (!sc.canAction(Action.importTask, taskId))
            throw new AccessDeniedException(this.getClass(), "deleteMailImport", sc);

        Iterator iter = adapters.iterator();
        while (iter.hasNext()) {
            SecuredMailImportAdapter adapter = (SecuredMailImportAdapter) iter.next();
            adapter.deleteMailImportImpl(sessionId, taskId);
        }
    }
}
