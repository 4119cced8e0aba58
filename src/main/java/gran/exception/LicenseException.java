package gran.exception;

/**
 * Thrown when the licence or the account does not allow the operation (invalid, expired, locked...).
 */
public class LicenseException extends UserException {

    /**
     * @param message the reason, shown to the user
     */
    public LicenseException(String message) {
        super(message);
    }
}
