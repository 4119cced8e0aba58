package gran.app.adapter.external;

import gran.exception.GranException;

import java.util.ArrayList;

/**
 * External adapter for e-mail types and their templates.
 * Driven by {@link gran.app.adapter.external.emailtype.SecuredEmailTypeAdapterManager}, which checks
 * arguments and rights first.
 */
public interface SecuredEmailTypeAdapter {

    /**
     * Prepares the adapter for use.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /** Copies an e-mail type; returns the id of the copy. */
    public String copyEmailTypeImpl(String sessionId, String id) throws GranException;

    /** Creates an e-mail type; returns its id. */
    public String createEmailTypeImpl(String sessionId, String name, String type, String result) throws GranException;

    /** Deletes an e-mail type. */
    public void deleteEmailTypeImpl(String sessionId, String id) throws GranException;

    /** Lists the e-mail types (SecuredEmailTypeBean) the user may use. */
    public ArrayList getAvailableEmailTypeListImpl(String sessionId, String user, ArrayList result) throws GranException;

    /** Lists the content types (SecuredContentTypeBean). */
    public ArrayList getContentTypeListImpl(String sessionId, ArrayList result) throws GranException;

    /** Returns the template text of an e-mail type. */
    public String getTemplateImpl(String sessionId, String etype_id, String result) throws GranException;

    /** Checks and stores the template text of an e-mail type. */
    public void setTemplateImpl(String sessionId, String etype_id, String text) throws GranException;

    /** Renames an e-mail type and sets its content type. */
    public void updateEmailTypeImpl(String sessionId, String etypeid, String name, String type) throws GranException;
}
