package gran.exception;

/**
 * Thrown when a task cannot be deleted (e.g. other rows still refer to it).
 */
public class CantDeleteTaskException extends UserException {

    /**
     * @param cause the failure of the delete
     * @param taskName name of the task
     */
    public CantDeleteTaskException(Throwable cause, String taskName) {
        super(cause, "Can't delete task " + taskName);
    }
}
