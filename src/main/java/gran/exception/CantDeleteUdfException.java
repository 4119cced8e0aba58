package gran.exception;

/**
 * Thrown when a user-defined field cannot be deleted.
 */
public class CantDeleteUdfException extends UserException {

    /**
     * @param cause the failure of the delete
     */
    public CantDeleteUdfException(Throwable cause) {
        super(cause, "Can't delete user-defined field");
    }

    /**
     * @param cause the failure of the delete
     * @param caption caption of the field
     */
    public CantDeleteUdfException(Throwable cause, String caption) {
        super(cause, "Can't delete user-defined field " + caption);
    }
}
