/*
 * Checks arguments and session rights for script operations, then forwards each operation to every
 * adapter in the list given at construction, in list order. Each public method works the same way:
 * it fetches the SessionContext for the session id, rejects null arguments with
 * InvalidParameterException, and checks rights with AccessDeniedException before any adapter runs.
 * Create and the two list queries chain results, so each adapter receives the previous adapter's
 * return. Update and delete first load the script bean through the AdapterManager singleton's find
 * manager, so that rights for that one script can be checked.
 */
package gran.app.adapter.external.script;

import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.SecuredScriptAdapter;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.Action;
import gran.exception.AccessDeniedException;
import gran.exception.GranException;
import gran.exception.InvalidParameterException;
import gran.secured.SecuredScriptBean;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements the script logic for ScriptAdapters
 * 
 */
public class SecuredScriptAdapterManager {
    // <editor-fold defaultstate="collapsed" desc="Variables">
    //Static
    private static transient Logger logger = new Logger("SecuredScriptAdapterManager");
    
    //Instantiated
    private ArrayList adapters = null;
    // </editor-fold>
    
    /**
     * Constructor method for <b>SecuredScriptAdapterManager</b> class.
     * @param adapters Adapter List
     */
    public SecuredScriptAdapterManager(ArrayList adapters){
        // The list is kept as given and not copied. Every element must be a SecuredScriptAdapter,
        // or the casts in each method throw ClassCastException. List order is the order in which
        // adapters are called.
        this.adapters = adapters;
    }
    
    /**
     * Creates a script
     * @param sessionId Session Identifier
     * @param name Script name
     * @param description Script description
     * @param type Script type
     * @param formula Script formula
     * @throws GranException Exception
     * @return Id of the freshly created script
     */
    public String createScript(String sessionId, String name, String description, String type, String formula) 
            throws GranException{
        // This runs before any check, so it happens for calls that are then rejected too.
        logger.call("createScript");
        // <editor-fold defaultstate="collapsed" desc="REQUIREMENT VERIFICATION">
        SessionContext context = SessionManager.getInstance().getSessionContext(sessionId);
        // The context lookup runs before this null check, so each exception can carry whatever
        // context the lookup returned.
        if(sessionId == null){
            throw new InvalidParameterException(this.getClass(), "createScript", "sessionId", context);
        }
        // Formula is the one argument not checked here, so it may reach the adapters as null.
        if(name == null){
            throw new InvalidParameterException(this.getClass(), "createScript", "name", context);
        }
        if(description == null){
            throw new InvalidParameterException(this.getClass(), "createScript", "description", context);
        }
        if(type == null){
            throw new InvalidParameterException(this.getClass(), "createScript", "type", context);
        }
        // The rights check comes after the argument checks. A null argument therefore yields
        // InvalidParameterException even for a session that lacks the createScript action.
        if(!context.canAction(Action.createScript)){
            throw new AccessDeniedException(this.getClass(), "createScript", context);
        }
        // </editor-fold>
        
        String result = null;
        
        Iterator iter = this.adapters.iterator();
        while(iter.hasNext()){
            SecuredScriptAdapter adapter = (SecuredScriptAdapter) iter.next();
            // The result starts as null and is threaded through the loop. With adapters A then B,
            // A gets null and returns, say, "7"; B then gets "7", and B's return is what the
            // caller sees. An empty adapter list returns null.
            result = adapter.createScriptImpl(sessionId, name, description, type, formula, result);
        }
        
        return result;
    }
    
    /**
     * Copies an existing script to a new one
     * @param sessionId Session Identifier
     * @param scriptId Script Identifier
     * @return New script identifier
     * @throws GranException Exception
     */
    public String copyScript(String sessionId, String scriptId) throws GranException {
        logger.call("copyScript");
        // <editor-fold defaultstate="collapsed" desc="REQUIREMENT VERIFICATION">
        SessionContext context = SessionManager.getInstance().getSessionContext(sessionId);
        if(sessionId == null){
            throw new InvalidParameterException(this.getClass(), "copyScript", "sessionId", context);
        }
        if(scriptId == null){
            throw new InvalidParameterException(this.getClass(), "copyScript", "scriptId", context);
        }
        if(!context.canAction(Action.copyScript)){
            throw new AccessDeniedException(this.getClass(), "copyScript", context);
        }
        // </editor-fold>
        
        String result = null;
        
        Iterator iter = this.adapters.iterator();
        while(iter.hasNext()){
            SecuredScriptAdapter adapter = (SecuredScriptAdapter) iter.next();
            // Unlike createScript, the previous result is not passed on. Each adapter's return
            // overwrites the last, so only the final adapter's id is returned. An empty list
            // returns null.
            result = adapter.copyScriptImpl(sessionId, scriptId);
        }
        
        return result;
    }
    
    /**
     * Updates a script name and description
     * @param sessionId Session identifier
     * @param scriptId Script identifier
     * @param name New name
     * @param description New description
     * @throws GranException Exception
     */
    public void updateScript(String sessionId, String scriptId, String name, String description) 
            throws GranException{
        logger.call("updateScript");
        // <editor-fold defaultstate="collapsed" desc="REQUIREMENT VERIFICATION">
        SessionContext context = SessionManager.getInstance().getSessionContext(sessionId);
        if(sessionId == null){
            throw new InvalidParameterException(this.getClass(), "updateScript", "sessionId", context);
        }
        if(scriptId == null){
            throw new InvalidParameterException(this.getClass(), "updateScript", "scriptId", context);
        }
        if(name == null){
            throw new InvalidParameterException(this.getClass(), "updateScript", "name", context);
        }
        if(description == null){
            throw new InvalidParameterException(this.getClass(), "updateScript", "description", context);
        }
        
        // The script is loaded with the same session id before the rights check. Any failure in
        // that lookup is thrown before the rights check runs.
        SecuredScriptBean bean = AdapterManager.getInstance().getSecuredFindAdapterManager().findScriptById(sessionId, scriptId);
        // Both the bean's own canUpdate flag and the session's editScript action must hold. If
        // either fails, no adapter is called.
        if(!bean.canUpdate() || !context.canAction(Action.editScript)){
            throw new AccessDeniedException(this.getClass(), "updateScript", context);
        }
        // </editor-fold>
        
        Iterator iter = this.adapters.iterator();
        while(iter.hasNext()){
            SecuredScriptAdapter adapter = (SecuredScriptAdapter) iter.next();
            // Every adapter gets the same arguments and returns nothing. If one throws, the
            // adapters after it are never called, while those before it have already run.
            adapter.updateScriptImpl(sessionId, scriptId, name, description);
        }
    }
    
    /**
     * Updates the script formula
     * @param sessionId Session identifier
     * @param scriptId Script identifier
     * @param formula New formula
     * @throws GranException Exception
     */
    public void updateScriptFormula(String sessionId, String scriptId, String formula)
            throws GranException{
        logger.call("updateScriptFormula");
        // <editor-fold defaultstate="collapsed" desc="REQUIREMENT VERIFICATION">
        SessionContext context = SessionManager.getInstance().getSessionContext(sessionId);
        if(sessionId == null){
            throw new InvalidParameterException(this.getClass(), "updateScriptFormula", "sessionId", context);
        }
        if(scriptId == null){
            throw new InvalidParameterException(this.getClass(), "updateScriptFormula", "scriptId", context);
        }
        if(formula == null){
            throw new InvalidParameterException(this.getClass(), "updateScriptFormula", "formula", context);
        }

        // Formula edits use exactly the same rule as name and description edits: the bean's
        // canUpdate flag plus the editScript action.
        SecuredScriptBean bean = AdapterManager.getInstance().getSecuredFindAdapterManager().findScriptById(sessionId, scriptId);
        if(!bean.canUpdate() || !context.canAction(Action.editScript)){
            throw new AccessDeniedException(this.getClass(), "updateScriptFormula", context);
        }
        // </editor-fold>
        
        Iterator iter = this.adapters.iterator();
        while(iter.hasNext()){
            SecuredScriptAdapter adapter = (SecuredScriptAdapter) iter.next();
            // As in updateScript, an exception from one adapter stops the loop, and the earlier
            // adapters have already run.
            adapter.updateScriptFormulaImpl(sessionId, scriptId, formula);
        }
    }
    
    /**
     * Deletes a script
     * @param sessionId Session Identifier
     * @param scriptId Script Identifier
     * @throws GranException Exception
     */
    public void deleteScript(String sessionId, String scriptId) 
            throws GranException{
        logger.call("deleteScript");
        // <editor-fold defaultstate="collapsed" desc="REQUIREMENT VERIFICATION">
        SessionContext context = SessionManager.getInstance().getSessionContext(sessionId);
        if(sessionId == null){
            throw new InvalidParameterException(this.getClass(), "deleteScript", "sessionId", context);
        }
        if(scriptId == null){
            throw new InvalidParameterException(this.getClass(), "deleteScript", "scriptId", context);
        } 
        
        SecuredScriptBean bean = AdapterManager.getInstance().getSecuredFindAdapterManager().findScriptById(sessionId, scriptId);
        // Deletion uses an ownership rule instead of canUpdate. The session needs the deleteScript
        // action, and allowedByUser must accept the bean's owner id.
        if(!context.canAction(Action.deleteScript) || !context.allowedByUser(bean.getOwnerId())){
            throw new AccessDeniedException(this.getClass(), "deleteScript", context);
        }
        // </editor-fold>
        
        Iterator iter = this.adapters.iterator();
        while(iter.hasNext()){
            SecuredScriptAdapter adapter = (SecuredScriptAdapter) iter.next();
            // Each adapter is told to delete the same script id. A failure part-way leaves the
            // earlier adapters already called.
            adapter.deleteScriptImpl(sessionId, scriptId);
        }
    }
    
    /**
     * Gets a list of available scripts.
     * @param sessionId Session Identifier
     * @param userId User identifier
     * @return Script list.
     * @throws GranException Exception
     */
    public ArrayList getAvailableScriptList(String sessionId, String userId)
            throws GranException{
        logger.call("getAvailableScriptList");
        // <editor-fold defaultstate="collapsed" desc="REQUIREMENT VERIFICATION">
        SessionContext context = SessionManager.getInstance().getSessionContext(sessionId);
        // This method checks no action rights, only the two null checks. The userId is passed
        // separately from the session and is not compared with it here.
        if(sessionId == null){
            throw new InvalidParameterException(this.getClass(), "getAvailableScriptList", "sessionId", context);
        }
        if(userId == null){
            throw new InvalidParameterException(this.getClass(), "getAvailableScriptList", "userId", context);
        }
        // </editor-fold>
        
        ArrayList result = null;
        
        Iterator iter = this.adapters.iterator();
        while(iter.hasNext()){
            SecuredScriptAdapter adapter = (SecuredScriptAdapter) iter.next();
            // Results are chained as in createScript: the first adapter receives null, and each
            // later one receives the list the previous adapter returned. The last return is the
            // answer, or null if there are no adapters.
            result = adapter.getAvailableScriptListImpl(sessionId, userId, result);
        }
        
        return result;
    }
    
    /**
     * Gets a list of script types.
     * @param sessionId Session Identifier
     * @return list
     * @throws GranException Exception
     */
    public ArrayList getScriptTypeList(String sessionId)
            throws GranException{
        logger.call("getScriptTypeList");
        // <editor-fold defaultstate="collapsed" desc="REQUIREMENT VERIFICATION">
        SessionContext context = SessionManager.getInstance().getSessionContext(sessionId);
        // Only the session id is checked; no action right is needed to read the type list.
        if(sessionId == null){
            throw new InvalidParameterException(this.getClass(), "getScriptTypeList", "sessionId", context);
        }
        // </editor-fold>
        
        ArrayList result = null;
        
        Iterator iter = this.adapters.iterator();
        while(iter.hasNext()){
            SecuredScriptAdapter adapter = (SecuredScriptAdapter) iter.next();
            // The same chaining applies here. With two adapters, the second receives the first's
            // list, and whatever the second returns is the result.
            result = adapter.getScriptTypeListImpl(sessionId, result);
        }
        
        return result;
    }
}
