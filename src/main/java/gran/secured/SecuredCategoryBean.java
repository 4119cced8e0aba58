/*
 * Wraps a task category as a view for one session. The id and the id of the task the category is
 * defined on are always kept; the name is copied when that task is on sight of the session (a
 * category with no task is visible to all).
 */
package gran.secured;

import gran.app.session.SessionContext;
import gran.exception.GranException;
import gran.model.Category;

public class SecuredCategoryBean extends Secured {

    private String id;
    private String name;
    private String taskId;

    public SecuredCategoryBean(Category c, SessionContext sec) throws GranException {
        sc = sec;
        id = c.getId();
        taskId = c.getTask() != null ? c.getTask().getId() : null;
        if (taskId == null || sc.taskOnSight(taskId))
            name = c.getName();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The task the category is defined on; its subtasks may use it.
     */
    public String getTaskId() {
        return taskId;
    }
}
