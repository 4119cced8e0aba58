/*
 * An action that is granted per task: SessionContext.canAction(TaskAction, taskId) checks it
 * against every prstatus the user holds on that task through the ACL.
 */
package gran.cache;

public class TaskAction extends Action {

    TaskAction(String name) {
        super(name);
    }
}
