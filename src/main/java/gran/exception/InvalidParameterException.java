package gran.exception;

import gran.app.session.SessionContext;

/**
 * Thrown when a required parameter of a call is missing or has a wrong value.
 */
public class InvalidParameterException extends GranException {

    /**
     * @param caller class that refused the call
     * @param method name of the called method
     * @param paramName name of the bad parameter
     * @param sc session of the caller (may be null)
     */
    public InvalidParameterException(Class caller, String method, String paramName, SessionContext sc) {
        super("Invalid parameter " + paramName + " in " + (caller != null ? caller.getName() : "?") + "." + method
                + describe(sc));
    }

    /**
     * Names the user of a session for an exception message; "" without a session.
     */
    static String describe(SessionContext sc) {
        if (sc == null)
            return "";
        try {
            return " (user " + sc.getUserId() + ")";
        } catch (Exception e) {
            return "";
        }
    }
}
