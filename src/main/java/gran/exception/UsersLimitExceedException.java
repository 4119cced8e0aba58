package gran.exception;

/**
 * Thrown when one more active user would exceed the number of users that the licence or a manager allows.
 */
public class UsersLimitExceedException extends UserException {

    public UsersLimitExceedException() {
        super("The number of allowed users is exceeded");
    }
}
