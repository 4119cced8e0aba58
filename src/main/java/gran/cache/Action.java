/*
 * Every action that a prstatus can be granted, as one constant each. toString returns the
 * constant's own name, exactly as written here; that name is what the database stores as
 * Rolestatus.role, and ActionCacheManager's trees key their nodes by it, so a role String read
 * from the database and the Action object find the same node. Actions checked against one task
 * are TaskAction, actions checked against the session user's own status are UserAction;
 * SessionContext.canAction has one overload for each. root, users and tasks only head the
 * hierarchy and are plain actions. The hierarchy itself is built by ActionCacheManager.
 */
package gran.cache;

/**
 * Action overrides neither equals nor hashCode, so two actions are equal only when they are the
 * same object. Since the constants are the only instances, comparing with == is exact, while code
 * that starts from a stored role String has to go through toString to meet an action. For example,
 * Action.viewTask.toString() gives "viewTask", which matches the role String "viewTask" under
 * String.equals but is never equal to it as an object.
 */
public class Action {

    /**
     * The name is the only state and is final, so an action never changes once the class is
     * initialized; there is no null check, and every constant below passes a non-null literal.
     */
    private final String name;

    /**
     * Only this class and its two subclasses make actions; the constants below are the only
     * instances.
     */
    Action(String name) {
        // Nothing checks that names are unique. Each literal below is spelled exactly like its
        // field, so a constant whose literal repeated another's would give both the same toString
        // and therefore the same stored role String.
        this.name = name;
    }

    /**
     * The action's name, the same as the name of its constant.
     */
    public String toString() {
        // The subtype is not part of the result: a TaskAction and a UserAction are told apart only
        // by their Java type, never by their string.
        return name;
    }

    /**
     * Typed as plain Action, root, like users and tasks, fits neither a TaskAction nor a
     * UserAction parameter, so it cannot be handed to either canAction overload.
     */
    public static final Action root = new Action("root");

    // Actions on users, statuses, templates, registrations, scripts and user fields.
    public static final Action users = new Action("users");
    /**
     * Static fields are assigned in the order written while Action is initialized, and building a
     * UserAction here initializes that subclass on the way. This works because the constructor
     * reads no static field of Action, so it does not depend on a constant declared further down.
     */
    public static final UserAction viewUserList = new UserAction("viewUserList");
    public static final UserAction deleteUser = new UserAction("deleteUser");
    public static final UserAction viewUser = new UserAction("viewUser");
    /**
     * userFields is an ordinary UserAction and holds no members of its own. Any placing of the
     * user field actions under it comes from the hierarchy that ActionCacheManager builds, not
     * from this class.
     */
    public static final UserAction userFields = new UserAction("userFields");
    public static final UserAction viewUserUdf = new UserAction("viewUserUdf");
    public static final UserAction editUserUdf = new UserAction("editUserUdf");
    public static final UserAction editUserName = new UserAction("editUserName");
    public static final UserAction editUserActive = new UserAction("editUserActive");
    public static final UserAction viewUserCompany = new UserAction("viewUserCompany");
    public static final UserAction editUserCompany = new UserAction("editUserCompany");
    public static final UserAction editUserDefaultProject = new UserAction("editUserDefaultProject");
    public static final UserAction editUserEmail = new UserAction("editUserEmail");
    public static final UserAction editUserExpireDate = new UserAction("editUserExpireDate");
    public static final UserAction viewUserLastvisited = new UserAction("viewUserLastvisited");
    public static final UserAction editUserLicensed = new UserAction("editUserLicensed");
    public static final UserAction editUserLocale = new UserAction("editUserLocale");
    /**
     * Viewing and editing one field are two separate constants with two role Strings. For example,
     * viewUserPhone gives "viewUserPhone" and editUserPhone gives "editUserPhone", and this class
     * makes no link between them.
     */
    public static final UserAction viewUserPhone = new UserAction("viewUserPhone");
    public static final UserAction editUserPhone = new UserAction("editUserPhone");
    public static final UserAction viewUserSMS = new UserAction("viewUserSMS");
    public static final UserAction editUserSMS = new UserAction("editUserSMS");
    public static final UserAction editUserStatus = new UserAction("editUserStatus");
    public static final UserAction editUserTimezone = new UserAction("editUserTimezone");
    public static final UserAction editUserEmailType = new UserAction("editUserEmailType");
    public static final UserAction editUserManager = new UserAction("editUserManager");
    public static final UserAction editUserHimself = new UserAction("editUserHimself");
    public static final UserAction editUserChildren = new UserAction("editUserChildren");
    public static final UserAction createUser = new UserAction("createUser");
    public static final UserAction editUserPasswordHimself = new UserAction("editUserPasswordHimself");
    public static final UserAction editUserChildrenPassword = new UserAction("editUserChildrenPassword");
    /**
     * The status, template, registration and script actions are UserAction constants too. So a
     * grant of any of them is checked against the session user's own status, not against a task.
     */
    public static final UserAction viewStatusList = new UserAction("viewStatusList");
    public static final UserAction viewStatus = new UserAction("viewStatus");
    public static final UserAction editStatus = new UserAction("editStatus");
    public static final UserAction createStatus = new UserAction("createStatus");
    public static final UserAction copyStatus = new UserAction("copyStatus");
    public static final UserAction deleteStatus = new UserAction("deleteStatus");
    public static final UserAction viewTemplateList = new UserAction("viewTemplateList");
    public static final UserAction viewTemplate = new UserAction("viewTemplate");
    public static final UserAction deleteTemplate = new UserAction("deleteTemplate");
    public static final UserAction editTemplate = new UserAction("editTemplate");
    public static final UserAction createTemplate = new UserAction("createTemplate");
    public static final UserAction copyTemplate = new UserAction("copyTemplate");
    public static final UserAction viewRegistrationList = new UserAction("viewRegistrationList");
    public static final UserAction viewRegistration = new UserAction("viewRegistration");
    public static final UserAction deleteRegistration = new UserAction("deleteRegistration");
    public static final UserAction editRegistration = new UserAction("editRegistration");
    public static final UserAction createRegistration = new UserAction("createRegistration");
    public static final UserAction copyRegistration = new UserAction("copyRegistration");
    public static final UserAction viewScriptList = new UserAction("viewScriptList");
    public static final UserAction viewScript = new UserAction("viewScript");
    public static final UserAction deleteScript = new UserAction("deleteScript");
    public static final UserAction editScript = new UserAction("editScript");
    public static final UserAction createScript = new UserAction("createScript");
    public static final UserAction copyScript = new UserAction("copyScript");
    /**
     * View, edit, create and delete of user customizations are four distinct names, so each is
     * granted on its own. The task and workflow customization actions further down follow the same
     * pattern.
     */
    public static final UserAction viewUserCustomization = new UserAction("viewUserCustomization");
    public static final UserAction editUserCustomization = new UserAction("editUserCustomization");
    public static final UserAction createUserCustomization = new UserAction("createUserCustomization");
    /**
     * The user group ends here. The next constant, tasks, is a plain Action again and heads the
     * second group.
     */
    public static final UserAction deleteUserCustomization = new UserAction("deleteUserCustomization");

    // Actions on tasks, filters, messages, access control, reports, categories and workflows.
    public static final Action tasks = new Action("tasks");
    /**
     * Filters, reports, categories, workflows, priorities, states, message types and transitions
     * are declared as TaskAction as well. A grant of any of them is therefore checked against one
     * task id, through the prstatuses the user holds on that task.
     */
    public static final TaskAction viewTaskList = new TaskAction("viewTaskList");
    public static final TaskAction deleteTask = new TaskAction("deleteTask");
    public static final TaskAction viewFilterList = new TaskAction("viewFilterList");
    public static final TaskAction viewFilter = new TaskAction("viewFilter");
    public static final TaskAction editFilter = new TaskAction("editFilter");
    public static final TaskAction createFilter = new TaskAction("createFilter");
    /**
     * createPublicFilter is a constant of its own beside createFilter, with a different role
     * String. This class makes no link between the two; createPublicReport and createReport are
     * set up the same way.
     */
    public static final TaskAction createPublicFilter = new TaskAction("createPublicFilter");
    public static final TaskAction deleteFilter = new TaskAction("deleteFilter");
    public static final TaskAction copyFilter = new TaskAction("copyFilter");
    public static final TaskAction notifyFilter = new TaskAction("notifyFilter");
    public static final TaskAction subscribeFilter = new TaskAction("subscribeFilter");
    public static final TaskAction viewTask = new TaskAction("viewTask");
    public static final TaskAction editTask = new TaskAction("editTask");
    public static final TaskAction createTask = new TaskAction("createTask");
    /**
     * Like userFields, taskFields is a plain TaskAction with no members of its own here; only its
     * name is stored and compared.
     */
    public static final TaskAction taskFields = new TaskAction("taskFields");
    public static final TaskAction viewTaskActualBudget = new TaskAction("viewTaskActualBudget");
    public static final TaskAction viewTaskUdf = new TaskAction("viewTaskUdf");
    public static final TaskAction editTaskUdf = new TaskAction("editTaskUdf");
    public static final TaskAction editTaskAlias = new TaskAction("editTaskAlias");
    public static final TaskAction viewTaskBudget = new TaskAction("viewTaskBudget");
    public static final TaskAction editTaskBudget = new TaskAction("editTaskBudget");
    public static final TaskAction viewTaskCloseDate = new TaskAction("viewTaskCloseDate");
    public static final TaskAction viewTaskDeadline = new TaskAction("viewTaskDeadline");
    public static final TaskAction editTaskDeadline = new TaskAction("editTaskDeadline");
    public static final TaskAction viewTaskDescription = new TaskAction("viewTaskDescription");
    public static final TaskAction editTaskDescription = new TaskAction("editTaskDescription");
    public static final TaskAction editTaskHandler = new TaskAction("editTaskHandler");
    public static final TaskAction viewTaskLastUpdated = new TaskAction("viewTaskLastUpdated");
    public static final TaskAction editTaskName = new TaskAction("editTaskName");
    public static final TaskAction editTaskParent = new TaskAction("editTaskParent");
    public static final TaskAction viewTaskPriority = new TaskAction("viewTaskPriority");
    public static final TaskAction editTaskPriority = new TaskAction("editTaskPriority");
    public static final TaskAction viewTaskResolution = new TaskAction("viewTaskResolution");
    public static final TaskAction viewTaskSubmitDate = new TaskAction("viewTaskSubmitDate");
    public static final TaskAction viewTaskCustomization = new TaskAction("viewTaskCustomization");
    public static final TaskAction editTaskCustomization = new TaskAction("editTaskCustomization");
    public static final TaskAction createTaskCustomization = new TaskAction("createTaskCustomization");
    public static final TaskAction deleteTaskCustomization = new TaskAction("deleteTaskCustomization");
    public static final TaskAction viewSimilar = new TaskAction("viewSimilar");
    /**
     * The three upload actions are task actions, so viewing, adding and deleting a task's files is
     * each granted per task, not per user status.
     */
    public static final TaskAction viewUploads = new TaskAction("viewUploads");
    public static final TaskAction createUploads = new TaskAction("createUploads");
    public static final TaskAction deleteUploads = new TaskAction("deleteUploads");
    public static final TaskAction importTask = new TaskAction("importTask");
    public static final TaskAction exportTask = new TaskAction("exportTask");
    public static final TaskAction viewMessage = new TaskAction("viewMessage");
    public static final TaskAction createMessage = new TaskAction("createMessage");
    public static final TaskAction deleteMessage = new TaskAction("deleteMessage");
    public static final TaskAction viewMessageScheduler = new TaskAction("viewMessageScheduler");
    /**
     * editMessageBudget, editMessageDeadline and editMessagePriority are distinct from
     * editTaskBudget, editTaskDeadline and editTaskPriority. Each pair gives two different role
     * Strings, so granting one of them does not give the other through this class.
     */
    public static final TaskAction editMessageBudget = new TaskAction("editMessageBudget");
    public static final TaskAction editMessageDeadline = new TaskAction("editMessageDeadline");
    public static final TaskAction editMessagePriority = new TaskAction("editMessagePriority");
    /**
     * The access control actions are task actions, so whether a user may view, add or remove ACL
     * entries is decided per task from the prstatuses they hold on it.
     */
    public static final TaskAction viewAccessControl = new TaskAction("viewAccessControl");
    public static final TaskAction createAccessControl = new TaskAction("createAccessControl");
    public static final TaskAction deleteAccessControl = new TaskAction("deleteAccessControl");
    public static final TaskAction viewReportList = new TaskAction("viewReportList");
    public static final TaskAction viewReport = new TaskAction("viewReport");
    public static final TaskAction editReport = new TaskAction("editReport");
    public static final TaskAction deleteReport = new TaskAction("deleteReport");
    public static final TaskAction createReport = new TaskAction("createReport");
    public static final TaskAction createPublicReport = new TaskAction("createPublicReport");
    public static final TaskAction viewCategoryList = new TaskAction("viewCategoryList");
    public static final TaskAction viewCategory = new TaskAction("viewCategory");
    public static final TaskAction editCategory = new TaskAction("editCategory");
    public static final TaskAction deleteCategory = new TaskAction("deleteCategory");
    public static final TaskAction createCategory = new TaskAction("createCategory");
    public static final TaskAction viewWorkflowList = new TaskAction("viewWorkflowList");
    public static final TaskAction editWorkflow = new TaskAction("editWorkflow");
    public static final TaskAction createWorkflow = new TaskAction("createWorkflow");
    public static final TaskAction deleteWorkflow = new TaskAction("deleteWorkflow");
    public static final TaskAction copyWorkflow = new TaskAction("copyWorkflow");
    /**
     * The priority, state, message type and transition actions are TaskAction constants. Their
     * checks therefore also need a task id, even though they act on workflow parts rather than on
     * the task itself.
     */
    public static final TaskAction viewPriority = new TaskAction("viewPriority");
    public static final TaskAction editPriority = new TaskAction("editPriority");
    public static final TaskAction createPriority = new TaskAction("createPriority");
    public static final TaskAction deletePriority = new TaskAction("deletePriority");
    public static final TaskAction viewState = new TaskAction("viewState");
    public static final TaskAction editState = new TaskAction("editState");
    public static final TaskAction createState = new TaskAction("createState");
    public static final TaskAction deleteState = new TaskAction("deleteState");
    public static final TaskAction viewMessageType = new TaskAction("viewMessageType");
    public static final TaskAction editMessageType = new TaskAction("editMessageType");
    public static final TaskAction createMessageType = new TaskAction("createMessageType");
    public static final TaskAction deleteMessageType = new TaskAction("deleteMessageType");
    public static final TaskAction viewTransition = new TaskAction("viewTransition");
    public static final TaskAction editTransition = new TaskAction("editTransition");
    public static final TaskAction viewWorkflowCustomization = new TaskAction("viewWorkflowCustomization");
    public static final TaskAction editWorkflowCustomization = new TaskAction("editWorkflowCustomization");
    public static final TaskAction createWorkflowCustomization = new TaskAction("createWorkflowCustomization");
    /**
     * This is the last field in textual order, so it is the last one assigned during class
     * initialization. Any code that reads the constants while Action is still being initialized
     * could find later fields still null; once initialization ends, every constant is set.
     */
    public static final TaskAction deleteWorkflowCustomization = new TaskAction("deleteWorkflowCustomization");
}
