package gran.app.adapter.external;

import gran.exception.GranException;

import java.util.ArrayList;

/**
 * External adapter for scripts.
 * Driven by {@link gran.app.adapter.external.script.SecuredScriptAdapterManager}, which checks
 * arguments and rights first.
 */
public interface SecuredScriptAdapter {

    /**
     * Prepares the adapter for use.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /** Creates a script; returns its id. */
    public String createScriptImpl(String sessionId, String name, String description, String type, String formula, String result) throws GranException;

    /** Copies a script; returns the id of the copy. */
    public String copyScriptImpl(String sessionId, String scriptId) throws GranException;

    /** Updates name and description of a script. */
    public void updateScriptImpl(String sessionId, String scriptId, String name, String description) throws GranException;

    /** Replaces the formula of a script. */
    public void updateScriptFormulaImpl(String sessionId, String scriptId, String formula) throws GranException;

    /** Deletes a script. */
    public void deleteScriptImpl(String sessionId, String scriptId) throws GranException;

    /** Lists the scripts (SecuredScriptBean) available to a user. */
    public ArrayList getAvailableScriptListImpl(String sessionId, String userId, ArrayList result) throws GranException;

    /** Lists the script types (String). */
    public ArrayList getScriptTypeListImpl(String sessionId, ArrayList result) throws GranException;
}
