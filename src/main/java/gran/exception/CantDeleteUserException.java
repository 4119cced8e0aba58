package gran.exception;

/**
 * Thrown when a user cannot be deleted.
 */
public class CantDeleteUserException extends UserException {

    /**
     * @param name name of the user
     */
    public CantDeleteUserException(String name) {
        super("Can't delete user " + name);
    }
}
