package gran.exception;

/**
 * Thrown when a task that was looked up does not exist.
 */
public class TaskNotFoundException extends GranException {

    public TaskNotFoundException() {
        super("Task not found");
    }
}
