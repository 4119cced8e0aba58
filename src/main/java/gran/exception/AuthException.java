package gran.exception;

/**
 * Thrown when a login is unknown or its password does not match.
 */
public class AuthException extends UserException {

    /**
     * @param login the login that failed
     */
    public AuthException(String login) {
        super("Authentication failed for login " + login);
    }
}
