package gran.app.adapter.external;

import gran.exception.GranException;

/**
 * External adapter for the mail import rules of tasks.
 * Driven by {@link gran.app.adapter.external.mailimport.SecuredMailImportAdapterManager}.
 */
public interface SecuredMailImportAdapter {

    /**
     * Prepares the adapter for use.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /** Deletes the mail import rule of a task. */
    public void deleteMailImportImpl(String sessionid, String taskId) throws GranException;

    /** Updates a mail import rule (id is the rule id). */
    public void updateMailImportImpl(String sessionid, String id, String keywords, String searchIn, String category) throws GranException;

    /** Creates a mail import rule for a task; returns its id. */
    public String createMailImportImpl(String sessionid, String task, String keywords, String searchIn, String category, String result) throws GranException;
}
