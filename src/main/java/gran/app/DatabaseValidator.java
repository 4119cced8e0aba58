/*
 * Repairs and migrates stored data in one pass. Tasks whose status, resolution or priority does
 * not belong to their category's workflow are reset. Zero or missing money and hour figures are
 * normalized. Role rows are renamed to action names and given extra permission rows. Udf defaults
 * are matched to list entries. validate() opens one Hibernate session and one transaction, runs
 * the private steps against that session in a fixed order and commits only when every step
 * returns. The steps share no fields and pass nothing to each other except the session.
 */
package gran.app;

import gran.cache.Action;
import gran.exception.GranException;
import gran.model.Message;
import gran.model.Priority;
import gran.model.Prstatus;
import gran.model.Rolestatus;
import gran.model.Status;
import gran.model.Task;
import gran.model.Udf;
import gran.model.Workflow;
import gran.tools.Logger;

import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

/**
 * Holds no per-run data; all state lives in the session each step receives, so one instance can
 * serve every caller of getInstance.
 */
public class DatabaseValidator {
    /**
     * The single instance, created by the first getInstance call and never replaced. It is read
     * and written only inside the static synchronized getInstance, so the class lock orders those
     * accesses.
     */
    private static DatabaseValidator ourInstance;
    /**
     * Logger tagged with the class name, used by the repair steps to record each task or udf value
     * they change.
     */
    private final transient Logger log = new Logger("DatabaseValidator");

    /**
     * Static and synchronized, so two threads calling at once cannot both see null and build two
     * instances; every caller receives the same object.
     */
    public synchronized static DatabaseValidator getInstance() {
        if (ourInstance == null) {
            ourInstance = new DatabaseValidator();
        }
        return ourInstance;
    }

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private DatabaseValidator() {
    }

    /**
     * Finds tasks whose status is not one of the statuses of their category's workflow and moves
     * each to a start status of that workflow. It works by set difference: all task ids minus the
     * ids whose status joins to the workflow. Only the remaining tasks are loaded. Each task is
     * assumed to have a category with a workflow, the same link the join relies on.
     */
    private void validateStatuses(Session sess) throws Exception {
        Iterator i;
        Task t;
        Workflow wf;
        Status s;
        List li, tasks, validTaskIds;
        // Ids of every task. This list is shrunk in place below until only the tasks needing
        // repair remain.
        tasks = sess.createQuery("select t.id from t in class gran.model.Task").setCacheable(true).list();
        // Ids of tasks whose status is a status of the workflow linked to the task's category. The
        // inner join drops any task whose status belongs to a different workflow, so such tasks
        // never appear here.
        validTaskIds = sess.createQuery(
                "select t2.id from t2 in class gran.model.Task," +
                " s in class gran.model.Status," +
                " c2 in class gran.model.Category" +
                " where t2.category=c2.id and c2.workflow=s.workflow and t2.status=s.id").
                setCacheable(true).list();
        // Set difference using equals on the id values. With tasks [a, b, c] and validTaskIds [a, c],
        // only b is left. removeAll drops every occurrence, so duplicate ids in validTaskIds do not
        // matter.
        tasks.removeAll(validTaskIds);
        for (i = tasks.iterator(); i.hasNext(); ) {
            // Loaded through the session so that changes made below are tracked. The id comes from
            // the query as an Object and is turned into the String key with toString.
            t = (Task) sess.load(Task.class, i.next().toString());
            wf = t.getCategory().getWorkflow();
            // Start statuses of this task's workflow. The query sets no ordering, so when a
            // workflow has several start statuses, the database decides which one comes first.
            li = sess.createQuery("select s.id from s in class gran.model.Status" +
                    " where s.isstart=1 and s.workflow=?").
                    setString(0, wf.getId()).
                    setCacheable(true).list();
            // No start status exists, so there is nothing to move the task to. The task keeps its
            // status and the case is only logged.
            if (li == null || li.isEmpty()) {
                log.debug("Task " +
                        t.getId() +
                        " has incorrect status '" +
                        t.getStatus().getName() +
                        "' ID '" +
                        t.getStatus().getId() +
                        "' and worflow '" +
                        wf.getName() +
                        "' ID '" +
                        wf.getId() +
                        "' has NO START STATUS");

            } else {
                // The first start status returned becomes the task's new status.
                s = (Status) sess.load(Status.class, (String) li.get(0));
                log.debug("Task " +
                        t.getId() +
                        " has incorrect status '" +
                        t.getStatus().getName() +
                        "' ID '" +
                        t.getStatus().getId() +
                        "'. Status has been corrected to '" +
                        s.getName() +
                        "' ID='" +
                        s.getId() +
                        "'");
                t.setStatus(s);
            }
            // Reached in both branches, so the task is passed to update even when its status was
            // left unchanged.
            sess.update(t);
        }
    }

    /**
     * Clears a task's resolution when that resolution does not belong to an Mstatus of the
     * workflow of the task's category. No replacement is looked up; the field simply becomes null.
     * It uses the same set-difference pattern as validateStatuses.
     */
    private void validateResolutions(Session sess) throws Exception {
        List tasks, validTaskIds;
        Task t;
        Iterator i;

        // Only tasks that have a resolution are candidates. A task with a null resolution is never
        // touched by this step.
        tasks = sess.createQuery("select t.id from t in class gran.model.Task where t.resolution is not null").setCacheable(true).list();
        // Valid pairs: the task's resolution hangs off an Mstatus whose workflow is the workflow
        // of the task's category. Every other resolved task is dropped by the join.
        validTaskIds = sess.createQuery(
                "select t2.id from t2 in class gran.model.Task," +
                " r in class gran.model.Resolution," +
                " c2 in class gran.model.Category," +
                " ms in class gran.model.Mstatus" +
                " where t2.category=c2.id and c2.workflow=ms.workflow and r.mstatus=ms.id and t2.resolution=r.id").
                setCacheable(true).list();
        // Example: tasks [a, b] and validTaskIds [a] leave b. Task b has a resolution tied to a different
        // workflow, or to no Mstatus of its own one.
        tasks.removeAll(validTaskIds);
        for (i = tasks.iterator(); i.hasNext();) {
            t = (Task) sess.load(Task.class, i.next().toString());
            log.debug("Task " +
                    t.getId() +
                    " has incorrect resolution '" +
                    t.getResolution().getName() +
                    "' ID '" +
                    t.getResolution().getId() +
                    "'. Resolution has been corrected to 'null'");
            // Setting null is the whole repair. The log line above reads the old resolution first,
            // so it must stay before this call.
            t.setResolution(null);
            sess.update(t);
        }
    }


    /**
     * Returns the first priority of the given workflow id that has def=1, or null when the
     * workflow has none. The query sets no order, so with several default priorities the database
     * decides which one is returned.
     */
    private Priority localGetDefaultPriority(Session sess, String workflow) throws Exception {
        List col = sess.createQuery("from p in class gran.model.Priority where p.workflow=? and p.def=1")
                .setString(0, workflow)
                .setCacheable(true)
                .list();
        // A null or empty result both mean "no default", and the caller must cope with the null
        // that comes back.
        if (col == null || col.isEmpty()) {
            return null;
        } else {
            return (Priority) col.get(0);
        }
    }


    /**
     * Applies two opposite rules. A task's abudget that is null becomes 0. A task's budget, a
     * message's budget or a message's hrs that equals 0 becomes null. After this step no task has
     * a null abudget, and no task or message stores exactly 0 in those three fields.
     */
    private void validateBudgetAndAbudgetAndHours(Session sess) throws Exception {
        int i;
        // Full Task entities are fetched here rather than ids, because each one is changed and
        // updated directly.
        List list = sess.createQuery("FROM t in class gran.model.Task WHERE t.abudget IS NULL")
                .setCacheable(true)
                .list();
        for (i = 0; i < list.size(); i++) {
            Task task = (Task) list.get(i);
            // Stored as a boxed Double zero, matching the Double the setter takes.
            task.setAbudget(new Double(0));
            sess.update(task);
        }
        // Bound as the double 0.0, so only budgets exactly equal to zero match. A null budget does
        // not satisfy = and stays null.
        list = sess.createQuery("FROM t in class gran.model.Task WHERE t.budget=?").setDouble(0, 0.0)
                .setCacheable(true)
                .list();
        for (i = 0; i < list.size(); i++) {
            Task task = (Task) list.get(i);
            task.setBudget(null);
            sess.update(task);
        }
        // Same zero-to-null rule applied to message budgets.
        list = sess.createQuery("FROM m in class gran.model.Message WHERE m.budget=?").setDouble(0, 0.0)
                .setCacheable(true)
                .list();
        for (i = 0; i < list.size(); i++) {
            Message message = (Message) list.get(i);
            message.setBudget(null);
            sess.update(message);
        }

        // Same rule for message hours: a stored 0 becomes null, while any non-zero value, even a
        // tiny one like 0.01, is kept.
        list = sess.createQuery("FROM m in class gran.model.Message WHERE m.hrs=?").setDouble(0, 0.0)
                .setCacheable(true)
                .list();
        for (i = 0; i < list.size(); i++) {
            Message message = (Message) list.get(i);
            message.setHrs(null);
            sess.update(message);
        }
    }


    /**
     * Finds tasks whose priority is not a priority of their category's workflow and sets each to
     * that workflow's default priority, or to null when there is no default. It uses the same set
     * difference as the status and resolution steps.
     */
    private void validatePriorities(Session sess) throws Exception {
        List tasks, validTaskIds;
        Priority def;
        Task t;
        Iterator i;
        // Ids of every task, shrunk below to those needing repair.
        tasks = sess.createQuery(
                "select t.id " +
                " from t in class gran.model.Task").setCacheable(true).list();
        // Tasks whose priority belongs to the workflow of their category. Because of the join on
        // t.priority, a task with no priority is never returned here, so it is always treated as
        // needing repair.
        validTaskIds = sess.createQuery(
                "select t.id " +
                " from t in class gran.model.Task," +
                " p in class gran.model.Priority," +
                " c in class gran.model.Category" +
                " where t.priority=p and p.workflow=c.workflow and c=t.category").setCacheable(true).list();
        // Example: tasks [a, b, c] and validTaskIds [b] leave a and c. These are tasks with a foreign
        // priority or with none.
        tasks.removeAll(validTaskIds);
        for (i = tasks.iterator(); i.hasNext();) {
            t = (Task) sess.load(Task.class, i.next().toString());
            // The default is looked up separately for each task, using the workflow id reached
            // through the task's category.
            def = localGetDefaultPriority(sess, t.getCategory().getWorkflow().getId());
            // Only the replacement of an existing priority is logged. A task that had none gets
            // its default silently.
            if (t.getPriority() != null) {
                log.debug("Task " +
                        t.getId() +
                        " has incorrect priority '" +
                        t.getPriority().getName() +
                        "' ID '" +
                        t.getPriority().getId() +
                        "'. Priority has been corrected to '" +
                        (def != null ? def.getName() : null) + "'");
            }
            // def may be null when the workflow has no default priority. The task then ends with
            // no priority, which the join above treats as invalid, so it is selected again on
            // every run.
            t.setPriority(def);
            sess.update(t);
        }
    }

    /**
     * Rewrites Rolestatus rows in place. Each block selects rows whose role equals one of two
     * fixed identifier strings and replaces the role with the string of an Action constant. Some
     * blocks also save extra rows granting related actions to the same Prstatus. One block deletes
     * its rows instead. The last part gives a fixed set of actions to top-level Prstatus rows that
     * lack viewSimilar. Unlike the other steps, it declares only HibernateException.
     */
    private void validateRoles(Session sess) throws HibernateException {
        List list;
        Iterator it;
        Rolestatus r;
        // Two positional parameters joined by or, so a row matches when its role equals either
        // value. Every block below follows this pattern.
        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF698874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0AC1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        // Each matched row is renamed to viewUser, and thirteen more rows are saved for its
        // Prstatus, one per listed user action. One matching row therefore yields fourteen rows.
        // If both role values match rows of the same Prstatus, each row triggers its own set of
        // saves.
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            // The existing row keeps its id and Prstatus; only its role string changes.
            r.setRole(Action.viewUser.toString());
            sess.update(r);
            // Each added row gets its own id from UUIDHexGenerator and shares the Prstatus of the
            // renamed row. Both generator arguments are passed as null.
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserName.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserActive.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserCompany.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserDefaultProject.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserEmail.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserExpireDate.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewUserLastvisited.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserLocale.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserTimezone.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserEmailType.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserPhone.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserSMS.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserStatus.toString()));
        }

        // Rename-only block: matched rows change role to createUser and nothing is added. Most
        // later blocks follow this simpler form.
        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF6A8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0AD1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.createUser.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF6B8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0AE1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        // Rows renamed to editUserHimself also gain editUserChildren and editUserChildrenPassword
        // for the same Prstatus.
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.editUserHimself.toString());
            sess.update(r);
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserChildren.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserChildrenPassword.toString()));
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF6C8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0AF1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.deleteUser.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF6D8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0B01F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.editUserManager.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF6E8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0B11F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.viewUserList.toString());
            sess.update(r);
        }

        // Both bound values are compared exactly as given, like every other value in this method.
        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF6F8874E0303BD58EAC7288").
                setString(1, "106").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.editUserPasswordHimself.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF708874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0B21F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.createUserCustomization.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF718874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0B31F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        // Rows renamed to viewUserCustomization also gain viewUserUdf, pairing the customization
        // view with the udf view.
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.viewUserCustomization.toString());
            sess.update(r);
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewUserUdf.toString()));
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF728874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0B41F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        // Rows renamed to editUserCustomization also gain editUserUdf.
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.editUserCustomization.toString());
            sess.update(r);
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editUserUdf.toString()));
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF738874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0B51F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.deleteUserCustomization.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF748874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0B61F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.createStatus.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF758874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0B71F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.editStatus.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF768874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0B81F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.deleteStatus.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF778874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0B91F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.viewStatusList.toString());
            sess.update(r);
        }

        // Both parameters carry the same string, so this block matches rows with that one role
        // value only.
        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B186595BAF778884E0303BD58EAC7285").
                setString(1, "B186595BAF778884E0303BD58EAC7285").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.copyStatus.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF788874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0BA1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        // Rows renamed to viewTask gain twelve more rows covering view and edit rights on
        // individual task fields. One matching row gives thirteen rows for its Prstatus.
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.viewTask.toString());
            sess.update(r);
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewTaskActualBudget.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editTaskAlias.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editTaskBudget.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewTaskCloseDate.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editTaskDeadline.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editTaskDescription.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editTaskHandler.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewTaskLastUpdated.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editTaskName.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editTaskPriority.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewTaskResolution.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewTaskSubmitDate.toString()));
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF798874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0BB1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.createTask.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF7A8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0BC1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.editTask.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF7B8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0BD1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.deleteTask.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF7C8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0BE1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.editTaskParent.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF7D8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0BF1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        // Rows renamed to deleteAccessControl also gain createAccessControl.
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.deleteAccessControl.toString());
            sess.update(r);
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.createAccessControl.toString()));
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF7E8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0C01F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        // Rows renamed to viewFilter gain seven filter actions (list, edit, delete, public create,
        // copy, subscribe, notify), eight rows in total per match.
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.viewFilter.toString());
            sess.update(r);
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewFilterList.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editFilter.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.deleteFilter.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.createPublicFilter.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.copyFilter.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.subscribeFilter.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.notifyFilter.toString()));
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF7F8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0C11F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.exportTask.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF808874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0C21F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        // Rows renamed to viewReport gain createPublicReport, editReport and deleteReport.
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.viewReport.toString());
            sess.update(r);
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.createPublicReport.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editReport.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.deleteReport.toString()));
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF818874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0C31F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.viewTaskList.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF828874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0C41F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.createTaskCustomization.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF838874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0C51F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        // Rows renamed to viewTaskCustomization also gain viewTaskUdf, mirroring the user
        // customization block.
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.viewTaskCustomization.toString());
            sess.update(r);
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewTaskUdf.toString()));
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF848874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0C61F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        // Rows renamed to editTaskCustomization also gain editTaskUdf.
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.editTaskCustomization.toString());
            sess.update(r);
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editTaskUdf.toString()));
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF858874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0C71F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.deleteTaskCustomization.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF868874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0C81F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.viewMessage.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF878874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0C91F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.createMessage.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF888874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0CA1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.deleteMessage.toString());
            sess.update(r);
        }

        // Single-value block, as both parameters are equal. Matched rows become
        // viewMessageScheduler and gain edit rights on message priority, deadline and budget.
        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "dd865C5BAF879874E0303BD58EAC7288").
                setString(1, "dd865C5BAF879874E0303BD58EAC7288").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.viewMessageScheduler.toString());
            sess.update(r);
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editMessagePriority.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editMessageDeadline.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editMessageBudget.toString()));
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF898874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0CD1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.viewUploads.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF8A8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0CE1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.createUploads.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF8B8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0CF1F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.deleteUploads.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF8C8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0D01F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        // Rows renamed to viewWorkflowList gain six view actions for the parts of a workflow:
        // priority, state, message type, transition, customization and category.
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.viewWorkflowList.toString());
            sess.update(r);
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewPriority.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewState.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewMessageType.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewTransition.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewWorkflowCustomization.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.viewCategory.toString()));
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF8D8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0D11F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.createWorkflow.toString());
            sess.update(r);
        }

        // Another single-value block; matched rows become copyWorkflow.
        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF8D8874444444D58EAC7288").
                setString(1, "B1865C5BAF8D8874444444D58EAC7288").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.copyWorkflow.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF8E8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0D21F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.deleteWorkflow.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF8F8874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0D31F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        // Rows renamed to editWorkflow gain thirteen rows: edit, create and delete for priorities,
        // states and message types, plus editTransition and the three workflow customization
        // actions. That is fourteen rows per match.
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.editWorkflow.toString());
            sess.update(r);
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editPriority.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.createPriority.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.deletePriority.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editState.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.createState.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.deleteState.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editMessageType.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.createMessageType.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.deleteMessageType.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editTransition.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.editWorkflowCustomization.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.createWorkflowCustomization.toString()));
            sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(),
                    r.getPrstatus(), Action.deleteWorkflowCustomization.toString()));
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF908874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0D41F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.editCategory.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF918874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0D51F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.createCategory.toString());
            sess.update(r);
        }

        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "B1865C5BAF928874E0303BD58EAC7288").
                setString(1, "ACA6FE1CE0D61F72E0303BD58EAC1DB4").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.deleteCategory.toString());
            sess.update(r);
        }

        // Single-value block; matched rows become importTask.
        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "ff808081f6d2881d00f6d28d05b70001").
                setString(1, "ff808081f6d2881d00f6d28d05b70001").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            r.setRole(Action.importTask.toString());
            sess.update(r);
        }

        // Single-value block that removes every matching row instead of renaming it.
        list = sess.createQuery("select r from r in class gran.model.Rolestatus where r.role=? or r.role=?").
                setString(0, "ff808081f6d2881d00f6d28d05b70009").
                setString(1, "ff808081f6d2881d00f6d28d05b70009").
                setCacheable(true).list();
        for (it = list.iterator(); it.hasNext();) {
            r = (Rolestatus) it.next();
            // The row is deleted outright; no replacement is saved for its Prstatus.
            sess.delete(r);
        }

        /*
          add the template, registration and script actions to top-level
          statuses that do not have them yet
        */

        Prstatus p;
        // Top-level Prstatus rows only, those with no parent. Child Prstatus rows are not given
        // the actions below.
        list = sess.createQuery("select p from p in class gran.model.Prstatus where p.parent is null").
                setCacheable(true).list();

        for (it = list.iterator(); it.hasNext();) {
            p = (Prstatus) it.next();
            // Looks for an existing viewSimilar row on this Prstatus. Its presence is the only
            // test for whether the set below was already added.
            List l = sess.createQuery("select r from r in class gran.model.Rolestatus where r.prstatus=? and r.role=?").
                    setString(0, p.getId()).
                    setString(1, Action.viewSimilar.toString()).
                    setCacheable(true).list();
            // When it is absent, fifteen rows are saved for the Prstatus: four template actions,
            // editUserLicensed, four registration actions, five script actions and viewSimilar.
            if (l == null || l.isEmpty()) {
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.editTemplate.toString()));
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.copyTemplate.toString()));
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.createTemplate.toString()));
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.deleteTemplate.toString()));
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.editUserLicensed.toString()));
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.deleteRegistration.toString()));
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.editRegistration.toString()));
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.createRegistration.toString()));
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.copyRegistration.toString()));
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.deleteScript.toString()));
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.editScript.toString()));
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.createScript.toString()));
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.copyScript.toString()));
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.viewScriptList.toString()));
                // viewSimilar is saved together with the rest of the set. On a later run the check
                // above finds it, and the fifteen rows are not added a second time.
                sess.save(new Rolestatus(new UUIDHexGenerator().generate(null, null).toString(), p,
                        Action.viewSimilar.toString()));
            }
        }
    }

    /**
     * Makes sure every udf of type 3 with a default points at one of its own Udflist entries by
     * id. A default written as an entry's val is rewritten to that entry's id. A default matching
     * no entry is cleared. Matching uses the Udflist rows of the same udf only.
     */
    private void validateUdflist(Session sess) throws Exception {
        log.call("validateUdflist");
        Iterator i;
        List list, udfList;
        Udf u;

        // Candidates are udfs whose type is 3 and whose default is not null. Other udfs are not
        // loaded at all.
        udfList = sess.createQuery(
                "select u.id " +
                "from u in class gran.model.Udf " +
                "where u.type=3 and u.def is not null").setCacheable(true).list();
        for (i = udfList.iterator(); i.hasNext();) {
            u = (Udf) sess.load(Udf.class, i.next().toString());
            // An empty default skips the lookup. The udf is still passed to update at the end of
            // the loop.
            if (u.getDef() != null && u.getDef().length() > 0) {
                // The named parameter list is bound once and used twice, so an entry matches when
                // either its id or its val equals the default.
                list = sess.createQuery(
                        "select ulist.id from ulist in class gran.model.Udflist where ulist.udf=:u and (ulist.id=:list or ulist.val=:list)").
                        setString("u", u.getId()).
                        setString("list", u.getDef()).
                        setCacheable(true).
                        list();
                // No entry of this udf matches, so the default refers to nothing and is set to
                // null.
                if (list == null || list.isEmpty()) {
                    log.debug("changed udf (" + u.getId() + ") default value to null");
                    u.setDef(null);
                } else {
                    // The first matching entry's id is used; with several matches the database
                    // decides which comes first. Example: a default of High and an entry with id
                    // x1 and val High gives x1.
                    String def = list.get(0).toString();
                    // A default that already equals an entry's id matches itself, so it is left
                    // alone and no log line is written.
                    if (!def.equals(u.getDef())) {
                        log.debug("changed udf (" + u.getId() + ") default value to " + def);
                        u.setDef(def);
                    }
                }
            }
            // Reached for every candidate udf, whether or not its default changed.
            sess.update(u);
        }
    }

    /**
     * Runs all repair and migration steps as one unit of work on a fresh session. Only the first
     * steps depend on task, category and workflow links, and the whole set is committed or
     * discarded together.
     */
    public void validate() {
        try {
            // The session factory comes from the Config singleton. The session is opened here and
            // closed in the finally block below, so each call uses a session of its own.
            Session sess = Config.getInstance().getSessionFactory().openSession();
            // One transaction spans all six steps, so a failure in a late step also undoes the
            // changes of earlier ones.
            Transaction tr = null;
            try {
                tr = sess.beginTransaction();
                // Task-level repairs come first (status, resolution, priority), then the role
                // migration, the money and hour rules, and the udf defaults. Each step receives
                // the same session.
                validateStatuses(sess);
                validateResolutions(sess);
                validatePriorities(sess);
                validateRoles(sess);
                validateBudgetAndAbudgetAndHours(sess);
                validateUdflist(sess);
                // Reached only when all six steps return without throwing.
                tr.commit();
            } catch (Exception ex) {
                // Discards every change any step made in this session, including those of steps
                // that had completed.
                if (tr != null)
                    tr.rollback();
                // The original exception is kept as the cause of a GranException.
                throw new GranException(ex);
            } finally {
                // Runs after commit and after rollback alike, so the session is released on both
                // paths.
                sess.close();
            }
        } catch (Exception e) {
            // The start goes on without the repairs, but the failure is not dropped silently.
            log.error("The database could not be checked and repaired", e);
        }
    }
}
