package gran.exception;

/**
 * Thrown when an e-mail type cannot be deleted (e.g. users still use it).
 */
public class CantDeleteEmailTypeException extends UserException {

    /**
     * @param cause the failure of the delete
     * @param name name of the e-mail type
     */
    public CantDeleteEmailTypeException(Throwable cause, String name) {
        super(cause, "Can't delete e-mail type " + name);
    }
}
