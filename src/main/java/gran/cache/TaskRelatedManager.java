/*
 * Keeps the whole task tree in memory: one TaskRelatedInfo per task, placed in an OrderedTree
 * under its parent, with the task's ACL entries and own update date and actual budget. The tree
 * is read from the database in one go on first use and again after invalidate; TaskCacheManager
 * calls invalidate whenever a task is created, moved or deleted. A change to one task's own values
 * or to its ACL is reloaded for that task alone. A tree once built is never changed in shape, so
 * readers can walk it without locks while a new one is built. Loading, reloading and invalidating
 * lock this manager and nothing else, so no lock of a TaskCacheItem is ever taken inside it.
 *
 * TaskCacheItem.getRelated declares no exceptions, so getInstance and find throw none that are
 * checked: a database failure comes out as a RuntimeException.
 */
package gran.cache;

import gran.app.Config;
import gran.exception.GranException;
import gran.tools.Logger;
import gran.tools.tree.OrderedTree;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import net.sf.hibernate.Session;

public class TaskRelatedManager {
    private static transient Logger log = new Logger("gran.cache.TaskRelatedManager");

    /**
     * Id of the root task, which every other task is under.
     */
    private static final String ROOT_ID = "1";

    private static TaskRelatedManager instance;

    /**
     * A tree and the map of its infos by task id, replaced together. Null until the first use
     * and after invalidate.
     */
    private volatile Snapshot snapshot;

    private static class Snapshot {
        OrderedTree tree;
        HashMap infos = new HashMap();
    }

    private TaskRelatedManager() {
    }

    public static synchronized TaskRelatedManager getInstance() {
        if (instance == null) instance = new TaskRelatedManager();
        return instance;
    }

    /**
     * The tree of every task's TaskRelatedInfo, rooted at the root task.
     */
    public OrderedTree getCache() {
        return getSnapshot().tree;
    }

    /**
     * Returns the info of the task, or null when no such task exists. A task missing from the
     * tree but present in the database (created without invalidation) makes the tree reload.
     */
    public TaskRelatedInfo find(String taskId) {
        TaskRelatedInfo tr = (TaskRelatedInfo)getSnapshot().infos.get(taskId);
        if (tr == null && taskId != null && exists(taskId)) {
            invalidate();
            tr = (TaskRelatedInfo)getSnapshot().infos.get(taskId);
        }
        return tr;
    }

    /**
     * Ids (String) of the direct children of the task, in a new list; empty for an unknown task.
     */
    public ArrayList getChildren(String taskId) {
        TaskRelatedInfo tr = find(taskId);
        return tr != null ? new ArrayList(tr.getChildIds()) : new ArrayList();
    }

    /**
     * Ids (String) of every task below the task, at any depth, in a new list; empty for an unknown
     * task.
     */
    public ArrayList getChildrenRecursive(String taskId) {
        ArrayList ret = new ArrayList();
        TaskRelatedInfo tr = find(taskId);
        if (tr == null) return ret;
        for (Iterator it = getCache().getDescendents(tr).iterator(); it.hasNext();)
            ret.add(((TaskRelatedInfo)it.next()).getId());
        return ret;
    }

    /**
     * Drops the tree; the next call reads it again from the database. Like the reloads below, it
     * waits for a load in progress, which may have read the rows from before the change.
     */
    synchronized void invalidate() {
        snapshot = null;
    }

    /**
     * Reads the task's own update date and actual budget again and clears the subtree figures of
     * the task and of every task above it, which include them.
     */
    synchronized void reloadTask(String taskId) throws GranException {
        Snapshot s = snapshot;
        if (s == null) return;
        TaskRelatedInfo tr = (TaskRelatedInfo)s.infos.get(taskId);
        if (tr == null) return;
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List rows = sess.createQuery(
                    "select t.updatedate, t.abudget from t in class gran.model.Task where t.id=?")
                    .setString(0, taskId).list();
                if (rows.isEmpty()) {
                    invalidate();
                    return;
                }
                Object[] row = (Object[])rows.get(0);
                tr.setOwnValues((Timestamp)row[0], (Double)row[1]);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
        tr.resetTotals();
        for (Iterator it = s.tree.getAncestors(tr).iterator(); it.hasNext();)
            ((TaskRelatedInfo)it.next()).resetTotals();
    }

    /**
     * Reads the ACL entries given on the task again.
     */
    synchronized void reloadAcl(String taskId) throws GranException {
        Snapshot s = snapshot;
        if (s == null) return;
        TaskRelatedInfo tr = (TaskRelatedInfo)s.infos.get(taskId);
        if (tr == null) return;
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List rows = sess.createQuery(
                    "select a.id, a.task.id, u.id, p.id, o.id, a.override from gran.model.Acl as a"
                    + " left join a.user as u left join a.prstatus as p left join a.owner as o where a.task=?")
                    .setString(0, taskId).list();
                TreeSet acl = new TreeSet();
                for (Iterator it = rows.iterator(); it.hasNext();)
                    acl.add(toInternalACL((Object[])it.next()));
                tr.setAcl(acl);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    private static InternalACL toInternalACL(Object[] row) {
        return new InternalACL((String)row[0], (String)row[2], (String)row[3], (String)row[4], (Integer)row[5]);
    }

    private Snapshot getSnapshot() {
        Snapshot s = snapshot;
        if (s != null) return s;
        synchronized (this) {
            if (snapshot == null) snapshot = load();
            return snapshot;
        }
    }

    private boolean exists(String taskId) {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                return !sess.createQuery("select t.id from t in class gran.model.Task where t.id=?")
                    .setString(0, taskId).list().isEmpty();
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads every task with its parent id and own values, then every ACL entry, and builds the
     * tree from the root down, so each parent is in the tree before its children are added. A task
     * whose chain of parents does not reach the root stays out of the tree but can still be found.
     */
    private Snapshot load() {
        Snapshot s = new Snapshot();
        HashMap childrenOf = new HashMap();
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List rows = sess.createQuery(
                    "select t.id, p.id, t.updatedate, t.abudget from gran.model.Task as t left join t.parent as p")
                    .list();
                for (Iterator it = rows.iterator(); it.hasNext();) {
                    Object[] row = (Object[])it.next();
                    TaskRelatedInfo tr = new TaskRelatedInfo((String)row[0]);
                    tr.setOwnValues((Timestamp)row[2], (Double)row[3]);
                    s.infos.put(tr.getId(), tr);
                    if (row[1] != null) {
                        List l = (List)childrenOf.get(row[1]);
                        if (l == null) childrenOf.put(row[1], l = new ArrayList());
                        l.add(tr);
                    }
                }
                rows = sess.createQuery(
                    "select a.id, t.id, u.id, p.id, o.id, a.override from gran.model.Acl as a"
                    + " join a.task as t left join a.user as u left join a.prstatus as p left join a.owner as o")
                    .list();
                for (Iterator it = rows.iterator(); it.hasNext();) {
                    Object[] row = (Object[])it.next();
                    TaskRelatedInfo tr = (TaskRelatedInfo)s.infos.get(row[1]);
                    if (tr != null) tr.getAcl().add(toInternalACL(row));
                }
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        TaskRelatedInfo root = (TaskRelatedInfo)s.infos.get(ROOT_ID);
        if (root == null) {
            root = new TaskRelatedInfo(ROOT_ID);
            s.infos.put(ROOT_ID, root);
        }
        s.tree = new OrderedTree(root);
        root.setTree(s.tree);
        LinkedList queue = new LinkedList();
        queue.add(root);
        int placed = 1;
        while (!queue.isEmpty()) {
            TaskRelatedInfo parent = (TaskRelatedInfo)queue.removeFirst();
            List l = (List)childrenOf.get(parent.getId());
            if (l == null) continue;
            for (Iterator it = l.iterator(); it.hasNext();) {
                TaskRelatedInfo child = (TaskRelatedInfo)it.next();
                s.tree.add(parent, child);
                child.setTree(s.tree);
                parent.getChildIds().add(child.getId());
                queue.add(child);
                placed++;
            }
        }
        if (placed < s.infos.size())
            log.debug((s.infos.size() - placed) + " tasks are not under the root task " + ROOT_ID);
        return s;
    }
}
