package gran.exception;

/**
 * Thrown when a new user cannot be stored.
 */
public class CantCreateUserException extends UserException {

    /**
     * @param cause the failure of the insert
     */
    public CantCreateUserException(Throwable cause) {
        super(cause, "Can't create user");
    }
}
