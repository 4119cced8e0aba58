package gran.exception;

/**
 * Thrown when a notification cannot be deleted.
 */
public class CantDeleteNotificationException extends UserException {

    /**
     * @param cause the failure of the delete
     */
    public CantDeleteNotificationException(Throwable cause) {
        super(cause, "Can't delete notification");
    }
}
