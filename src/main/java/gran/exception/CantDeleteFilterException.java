package gran.exception;

/**
 * Thrown when a filter cannot be deleted (e.g. reports or subscriptions still use it).
 */
public class CantDeleteFilterException extends UserException {

    /**
     * @param cause the failure of the delete
     * @param name name of the filter
     */
    public CantDeleteFilterException(Throwable cause, String name) {
        super(cause, "Can't delete filter " + name);
    }
}
