package gran.exception;

/**
 * Thrown when a user is created with a login that another user already has.
 */
public class DuplicateUserLoginException extends UserException {

    public DuplicateUserLoginException() {
        super("A user with this login already exists");
    }
}
