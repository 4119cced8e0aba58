/*
 * Keeps one fixed tree of every possible action and, for each prstatus loaded from the database, a
 * smaller tree holding only the actions named as that status's roles plus all their ancestors. The
 * private constructor fills rootActions and then calls initCache. initCache queries every prstatus
 * and its Rolestatus roles and hands each role list to buildTree. getActions reads the per-status
 * map through getStoredActions, which rebuilds it whenever it has been nulled. invalidate nulls
 * the map locally and, in a cluster, sends a notification that makes receive on the other nodes
 * null theirs too, so every node reloads on its next access.
 */
package gran.cache;

import gran.app.Config;
import gran.exception.GranException;
import gran.tools.tree.OrderedTree;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.sf.hibernate.Session;
import net.sf.swarmcache.CacheNotification;
import net.sf.swarmcache.JavaGroupsCommunicator;

/* Кэширование действий, разрешенных для статусов.
 * Все возможные действия образуют дерево rootActions.
 * Для каждого prstatus строится поддерево, содержащее роли из rolestatus и всех их предков.
 */

public class ActionCacheManager
    implements NotificationReceiver
{
    // Корень всех возможных действий
    private OrderedTree rootActions = new OrderedTree(Action.root);

    // В кэше HashMap (prstatusID -> дерево действий).
    private HashMap storedActions;

    /**
     * Rebuilds the map from the database only when it is null, which is the state after
     * _invalidate or after a failed load, whose error is thrown. Synchronized with _invalidate,
     * so no caller gets a map that is still being filled or one dropped before it was returned.
     */
    public synchronized HashMap getStoredActions() throws GranException
    {
        if (storedActions == null) initCache();
        return storedActions;
    }

    public OrderedTree getRootActions()
    {
        return rootActions;
    }

    /**
     * Replacing the hierarchy affects only trees that buildTree makes afterwards; trees already in
     * storedActions keep the nodes they were built from until the cache is invalidated.
     */
    public void setRootActions(OrderedTree tree)
    {
        rootActions = tree;
    }

    /**
     * Starts a new tree at the same root and, for each role, copies the role's chain of ancestors
     * from rootActions and then the role itself, each under its rootActions parent; descendants of
     * a role are never copied. A role already present is skipped, whether it was listed twice or
     * came in as an ancestor of an earlier role. For example, roles [editTask, viewTask] add
     * tasks, then viewTask, then editTask; viewTask is then found in the tree and skipped.
     */
    public OrderedTree buildTree(List roles)
    {
        OrderedTree tree = new OrderedTree(getRootActions().getRoot());
        // для каждого id роли добавим дерево с вершиной rolestatus.getRole()
        for (Iterator it = roles.iterator(); it.hasNext();)
        {
            // вершина роли
            Object role = it.next();
            // если роль уже есть в дереве - пропускаем.
            if (tree.contains(role)) continue;
            // The role object itself is the lookup key into rootActions; the Action found there
            // supplies both the ancestor chain and the parent used when the role is attached
            // below.
            Action action = (Action)getRootActions().get(role);
            // список предков
            List list = getRootActions().getAncestors(action);
            // добавляем недостающие узлы
            for (ListIterator lit = list.listIterator(); lit.hasNext();)
            {
                Object next = lit.next();
                // Ancestors already in the tree, such as the root, are left alone; each missing
                // one is attached under its rootActions parent, so the copy keeps the same parent
                // links as the full hierarchy.
                if (!tree.contains(next)) tree.add(getRootActions().getParent(next), next);
            }
            // можно добавить саму вершину, так как там уже есть все Ancestors 
            tree.add(getRootActions().getParent(action), action);
        }
        return tree;
    }

    /**
     * Returns the tree built for this prstatus id, or null for an id that was not loaded from the
     * database. Going through getStoredActions means that a call made after invalidation first
     * reloads every status.
     */
    public OrderedTree getActions(String prstatus) throws GranException
    {
        return (OrderedTree)getStoredActions().get(prstatus);
    }

    /**
     * Генерируем набор возможных действий и соответствующее дерево.
     */
    private ActionCacheManager() throws GranException
    {
        // список возможных действий.
        rootActions.add(Action.root, Action.users);
        // Each add names a parent that an earlier line has already placed, so parents always come
        // ahead of their children. Here deleteUser sits under viewUserList, so a status holding
        // deleteUser also gets viewUserList and users.
        rootActions.add(Action.users, Action.viewUserList);
        rootActions.add(Action.viewUserList, Action.deleteUser);
        rootActions.add(Action.users, Action.viewUser);
        rootActions.add(Action.users, Action.userFields);

        // Field-level actions hang under userFields. An edit placed under its view, as editUserUdf
        // is under viewUserUdf, means a status holding the edit role also gets the view.
        rootActions.add(Action.userFields, Action.viewUserUdf);
        rootActions.add(Action.viewUserUdf, Action.editUserUdf);

        rootActions.add(Action.userFields, Action.editUserName);
        rootActions.add(Action.userFields, Action.editUserActive);
        rootActions.add(Action.userFields, Action.viewUserCompany);
        rootActions.add(Action.viewUserCompany, Action.editUserCompany);
        rootActions.add(Action.userFields, Action.editUserDefaultProject);
        rootActions.add(Action.userFields, Action.editUserEmail);
        rootActions.add(Action.userFields, Action.editUserExpireDate);
        rootActions.add(Action.userFields, Action.viewUserLastvisited);
        rootActions.add(Action.userFields, Action.editUserLicensed);
        rootActions.add(Action.userFields, Action.editUserLocale);
        rootActions.add(Action.userFields, Action.viewUserPhone);
        rootActions.add(Action.viewUserPhone, Action.editUserPhone);
        rootActions.add(Action.userFields, Action.viewUserSMS);
        rootActions.add(Action.viewUserSMS, Action.editUserSMS);
        rootActions.add(Action.userFields, Action.editUserStatus);
        rootActions.add(Action.userFields, Action.editUserTimezone);
        rootActions.add(Action.userFields, Action.editUserEmailType);
        rootActions.add(Action.userFields, Action.editUserManager);

        // Себя.

        rootActions.add(Action.viewUser, Action.editUserHimself);
        // This chain has three levels below viewUser. A status whose role is createUser gets
        // editUserChildren, editUserHimself, viewUser, users and root in its tree.
        rootActions.add(Action.editUserHimself, Action.editUserChildren);
        rootActions.add(Action.editUserChildren, Action.createUser);

        // пароль для разных ситуаций.
        rootActions.add(Action.viewUser, Action.editUserPasswordHimself);
        // Holding editUserChildrenPassword brings in editUserPasswordHimself as well, because it
        // is that action's child.
        rootActions.add(Action.editUserPasswordHimself, Action.editUserChildrenPassword);

        // Status, template, registration and script actions follow one pattern. The view list
        // comes first, with view, edit, create and copy nested one below the other under it, and
        // delete is a direct child of the list.
        rootActions.add(Action.users, Action.viewStatusList);
        rootActions.add(Action.viewStatusList, Action.viewStatus);
        rootActions.add(Action.viewStatus, Action.editStatus);
        rootActions.add(Action.editStatus, Action.createStatus);
        rootActions.add(Action.createStatus, Action.copyStatus);
        rootActions.add(Action.viewStatusList, Action.deleteStatus);

        rootActions.add(Action.users, Action.viewTemplateList);
        rootActions.add(Action.viewTemplateList, Action.viewTemplate);
        rootActions.add(Action.viewTemplateList, Action.deleteTemplate);
        rootActions.add(Action.viewTemplate, Action.editTemplate);
        rootActions.add(Action.editTemplate, Action.createTemplate);
        rootActions.add(Action.createTemplate, Action.copyTemplate);

        rootActions.add(Action.users, Action.viewRegistrationList);
        rootActions.add(Action.viewRegistrationList, Action.viewRegistration);
        rootActions.add(Action.viewRegistrationList, Action.deleteRegistration);
        rootActions.add(Action.viewRegistration, Action.editRegistration);
        rootActions.add(Action.editRegistration, Action.createRegistration);
        rootActions.add(Action.createRegistration, Action.copyRegistration);

        rootActions.add(Action.users, Action.viewScriptList);
        rootActions.add(Action.viewScriptList, Action.viewScript);
        rootActions.add(Action.viewScriptList, Action.deleteScript);
        rootActions.add(Action.viewScript, Action.editScript);
        rootActions.add(Action.editScript, Action.createScript);
        rootActions.add(Action.createScript, Action.copyScript);

        rootActions.add(Action.viewUser, Action.viewUserCustomization);
        rootActions.add(Action.viewUserCustomization, Action.editUserCustomization);
        rootActions.add(Action.editUserCustomization, Action.createUserCustomization);
        rootActions.add(Action.viewUserCustomization, Action.deleteUserCustomization);

        // This is the second top-level branch under root, and it holds every task-related action.
        rootActions.add(Action.root, Action.tasks);
        rootActions.add(Action.tasks, Action.viewTaskList);
        rootActions.add(Action.viewTaskList, Action.deleteTask);

        rootActions.add(Action.tasks, Action.viewFilterList);
        rootActions.add(Action.viewFilterList, Action.viewFilter);
        rootActions.add(Action.viewFilter, Action.editFilter);
        rootActions.add(Action.editFilter, Action.createFilter);
        // Both createPublicFilter and copyFilter sit under createFilter. Either one therefore also
        // grants createFilter, editFilter, viewFilter and viewFilterList.
        rootActions.add(Action.createFilter, Action.createPublicFilter);
        rootActions.add(Action.viewFilterList, Action.deleteFilter);
        rootActions.add(Action.createFilter, Action.copyFilter);

        rootActions.add(Action.viewFilterList, Action.notifyFilter);
        rootActions.add(Action.viewFilterList, Action.subscribeFilter);

        rootActions.add(Action.tasks, Action.viewTask);
        rootActions.add(Action.viewTask, Action.editTask);
        rootActions.add(Action.editTask, Action.createTask);

        rootActions.add(Action.tasks, Action.taskFields);
        rootActions.add(Action.taskFields, Action.viewTaskActualBudget);
        rootActions.add(Action.taskFields, Action.viewTaskUdf);
        rootActions.add(Action.viewTaskUdf, Action.editTaskUdf);
        rootActions.add(Action.taskFields, Action.editTaskAlias);
        rootActions.add(Action.taskFields, Action.viewTaskBudget);
        rootActions.add(Action.viewTaskBudget, Action.editTaskBudget);
        rootActions.add(Action.taskFields, Action.viewTaskCloseDate);
        rootActions.add(Action.taskFields, Action.viewTaskDeadline);
        rootActions.add(Action.viewTaskDeadline, Action.editTaskDeadline);
        rootActions.add(Action.taskFields, Action.viewTaskDescription);
        rootActions.add(Action.viewTaskDescription, Action.editTaskDescription);
        rootActions.add(Action.taskFields, Action.editTaskHandler);
        rootActions.add(Action.taskFields, Action.viewTaskLastUpdated);
        rootActions.add(Action.taskFields, Action.editTaskName);
        rootActions.add(Action.taskFields, Action.editTaskParent);
        rootActions.add(Action.taskFields, Action.viewTaskPriority);
        rootActions.add(Action.viewTaskPriority, Action.editTaskPriority);
        rootActions.add(Action.taskFields, Action.viewTaskResolution);
        rootActions.add(Action.taskFields, Action.viewTaskSubmitDate);

        rootActions.add(Action.viewTask, Action.viewTaskCustomization);
        rootActions.add(Action.viewTaskCustomization, Action.editTaskCustomization);
        rootActions.add(Action.editTaskCustomization, Action.createTaskCustomization);
        rootActions.add(Action.viewTaskCustomization, Action.deleteTaskCustomization);

        rootActions.add(Action.viewTask, Action.viewSimilar);
        rootActions.add(Action.viewTask, Action.viewUploads);
        rootActions.add(Action.viewUploads, Action.createUploads);
        rootActions.add(Action.viewUploads, Action.deleteUploads);
        rootActions.add(Action.viewTask, Action.importTask);
        rootActions.add(Action.viewTask, Action.exportTask);

        rootActions.add(Action.tasks, Action.viewMessage);
        rootActions.add(Action.viewMessage, Action.createMessage);
        // deleteMessage and the scheduler actions hang under createMessage rather than directly
        // under viewMessage. As a result, editMessagePriority brings in viewMessageScheduler,
        // createMessage, viewMessage and tasks.
        rootActions.add(Action.createMessage, Action.deleteMessage);
        rootActions.add(Action.createMessage, Action.viewMessageScheduler);
        rootActions.add(Action.viewMessageScheduler, Action.editMessageBudget);
        rootActions.add(Action.viewMessageScheduler, Action.editMessageDeadline);
        rootActions.add(Action.viewMessageScheduler, Action.editMessagePriority);

        rootActions.add(Action.tasks, Action.viewAccessControl);
        rootActions.add(Action.viewAccessControl, Action.createAccessControl);
        rootActions.add(Action.viewAccessControl, Action.deleteAccessControl);

        rootActions.add(Action.tasks, Action.viewReportList);
        rootActions.add(Action.viewReportList, Action.viewReport);
        // editReport is a sibling of viewReport here, not its child, so holding editReport does
        // not pull in viewReport.
        rootActions.add(Action.viewReportList, Action.editReport);
        rootActions.add(Action.viewReportList, Action.deleteReport);
        rootActions.add(Action.editReport, Action.createReport);
        rootActions.add(Action.createReport, Action.createPublicReport);

        rootActions.add(Action.tasks, Action.viewCategoryList);
        rootActions.add(Action.viewCategoryList, Action.viewCategory);
        rootActions.add(Action.viewCategory, Action.editCategory);
        rootActions.add(Action.viewCategoryList, Action.deleteCategory);
        rootActions.add(Action.editCategory, Action.createCategory);

        rootActions.add(Action.tasks, Action.viewWorkflowList);
        // editWorkflow sits directly under viewWorkflowList. The priority, state, message-type,
        // transition and customization actions below are also children of the list.
        rootActions.add(Action.viewWorkflowList, Action.editWorkflow);
        rootActions.add(Action.editWorkflow, Action.createWorkflow);
        rootActions.add(Action.viewWorkflowList, Action.deleteWorkflow);
        rootActions.add(Action.createWorkflow, Action.copyWorkflow);

        rootActions.add(Action.viewWorkflowList, Action.viewPriority);
        rootActions.add(Action.viewPriority, Action.editPriority);
        rootActions.add(Action.editPriority, Action.createPriority);
        rootActions.add(Action.viewPriority, Action.deletePriority);

        rootActions.add(Action.viewWorkflowList, Action.viewState);
        rootActions.add(Action.viewState, Action.editState);
        rootActions.add(Action.editState, Action.createState);
        rootActions.add(Action.viewState, Action.deleteState);

        rootActions.add(Action.viewWorkflowList, Action.viewMessageType);
        rootActions.add(Action.viewMessageType, Action.editMessageType);
        rootActions.add(Action.editMessageType, Action.createMessageType);
        // deleteMessageType sits under editMessageType. The other delete actions in this branch
        // sit under a view action or under the list.
        rootActions.add(Action.editMessageType, Action.deleteMessageType);

        rootActions.add(Action.viewWorkflowList, Action.viewTransition);
        rootActions.add(Action.viewTransition, Action.editTransition);

        rootActions.add(Action.viewWorkflowList, Action.viewWorkflowCustomization);
        rootActions.add(Action.viewWorkflowCustomization, Action.editWorkflowCustomization);
        rootActions.add(Action.editWorkflowCustomization, Action.createWorkflowCustomization);
        rootActions.add(Action.viewWorkflowCustomization, Action.deleteWorkflowCustomization);

        // Loading runs only after the hierarchy is complete, because buildTree copies nodes and
        // parent links out of rootActions.
        initCache();
    }

    private static ActionCacheManager instance;

    /**
     * Synchronized so that concurrent first calls produce a single instance. That first call does
     * the whole hierarchy setup and the database load.
     */
    public static synchronized ActionCacheManager getInstance() throws GranException
    {
        if (instance == null) instance = new ActionCacheManager();
        return instance;
    }

    /**
     * An empty map is assigned before any querying. If the database work fails, storedActions
     * is set back to null, so that getStoredActions loads it again, and the error is thrown.
     */
    private void initCache() throws GranException
    {
        storedActions = new HashMap();
        try
        {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try
            {
                // Для каждого prstatus (их получаем из базы).
                List prstatusIds = sess
                    .createQuery("select p.id from p in class gran.model.Prstatus").setCacheable(true).list();
                for (Iterator it = prstatusIds.iterator(); it.hasNext();)
                {
                    // Each prstatus id from the query is cast to String and becomes the key that
                    // getActions is later called with.
                    String prstatus = (String)it.next();
                    // получаем список ролей (role в таблице rolestatus)
                    List roles = sess.createQuery(
                        "select r.role from r in class gran.model.Rolestatus where r.prstatus=?")
                        .setString(0, prstatus).setCacheable(true).list();

                    // строим для них дерево
                    storedActions.put(prstatus, buildTree(roles));
                }

            }
            catch (Exception ex)
            {
                throw new GranException(ex);
            }
            finally
            {
                // Closing in finally releases the session whether the loop finished or failed part
                // way; the wrapped exception then reaches the outer catch and is thrown from there.
                sess.close();
            }
        }
        catch (Exception e)
        {
            // частично заполненный кэш не сохраняется
            storedActions = null;
            throw new GranException(e);
        }
    }

    /*
     * Сбрасывает кэш; он будет пересоздан из базы при следующем обращении.
     * В кластере об этом оповещаются остальные узлы.
     */
    public void invalidate()
    {
        // Only the per-status map is dropped; rootActions is untouched, so the next access
        // rebuilds the status trees from the same hierarchy.
        _invalidate();
        if (Config.getInstance().isCluster())
        {
            final JavaGroupsCommunicator comm = JavaGroupsCommunicator.getInstance();
            // receive matches only on the method name invalidateAction, so this string and the one
            // checked there must stay identical. The argument array is empty because nothing else
            // is needed.
            final CacheNotification notification = new CacheNotification("REMOTE", "invalidateAction",
                new Serializable[0]);
            comm.send(notification);
        }
    }

    private synchronized void _invalidate()
    {
        storedActions = null;
    }

    /**
     * Handles notifications from other cluster nodes. It calls _invalidate rather than invalidate,
     * so a received message is not broadcast again. Notifications naming any other method are
     * ignored.
     */
    public void receive(CacheNotification notification)
        throws GranException
    {

        String method = notification.getInvokedMethod();
        if (method.equals("invalidateAction"))
        {
            _invalidate();
        }
    }

}
