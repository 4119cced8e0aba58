/*
 * An action that does not depend on a task: SessionContext.canAction(UserAction) checks it
 * against the prstatus the session user had at login.
 */
package gran.cache;

public class UserAction extends Action {

    UserAction(String name) {
        super(name);
    }
}
