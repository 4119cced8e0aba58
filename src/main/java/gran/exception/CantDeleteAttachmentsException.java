package gran.exception;

/**
 * Thrown when the attachment files of a task cannot be deleted.
 */
public class CantDeleteAttachmentsException extends UserException {

    /**
     * @param cause the failure of the delete
     */
    public CantDeleteAttachmentsException(Throwable cause) {
        super(cause, "Can't delete attachments");
    }
}
