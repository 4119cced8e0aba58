package gran.exception;

/**
 * Root of the application's checked exceptions. Adapters and managers wrap every failure they
 * do not handle in a GranException, keeping the original one as the cause.
 */
public class GranException extends Exception {

    public GranException() {
        super();
    }

    /**
     * @param message the text returned by getMessage()
     */
    public GranException(String message) {
        super(message);
    }

    /**
     * Wraps a failure; getMessage() gives the cause's class name and message.
     * @param cause the wrapped exception
     */
    public GranException(Throwable cause) {
        super(cause);
    }

    /**
     * Wraps a failure with a text of its own.
     * @param cause the wrapped exception
     * @param message the text returned by getMessage()
     */
    public GranException(Throwable cause, String message) {
        super(message, cause);
    }
}
