package gran.exception;

import gran.app.session.SessionContext;

/**
 * Thrown when the logged user has no right for the operation.
 */
public class AccessDeniedException extends GranException {

    /**
     * @param caller class that refused the call
     * @param method name of the refused method
     * @param sc session of the caller (may be null)
     */
    public AccessDeniedException(Class caller, String method, SessionContext sc) {
        super("Access denied: " + (caller != null ? caller.getName() : "?") + "." + method
                + InvalidParameterException.describe(sc));
    }
}
