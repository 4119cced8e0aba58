package gran.exception;

/**
 * An error that the user caused or must be told about (a refused delete, a licence limit, a bad
 * login...). Adapters rethrow it unchanged instead of wrapping it.
 */
public class UserException extends GranException {

    public UserException(String message) {
        super(message);
    }

    public UserException(Throwable cause, String message) {
        super(cause, message);
    }
}
