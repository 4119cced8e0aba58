package gran.exception;

/**
 * Thrown when a password cannot be changed (e.g. the two entries differ).
 */
public class BadPasswordException extends UserException {

    /**
     * @param cause the failure of the change
     */
    public BadPasswordException(Throwable cause) {
        super(cause, "Bad password");
    }
}
