package gran.exception;

/**
 * Thrown when a mail import rule cannot be deleted.
 */
public class CantDeleteMailImportException extends UserException {

    /**
     * @param cause the failure of the delete
     * @param id id of the mail import rule
     */
    public CantDeleteMailImportException(Throwable cause, String id) {
        super(cause, "Can't delete mail import rule " + id);
    }
}
