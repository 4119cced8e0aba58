package gran.exception;

/**
 * Thrown when a message cannot be deleted.
 */
public class CantDeleteMessageException extends UserException {

    /**
     * @param cause the failure of the delete
     * @param time the time of the message, as text
     */
    public CantDeleteMessageException(Throwable cause, String time) {
        super(cause, "Can't delete message of " + time);
    }
}
