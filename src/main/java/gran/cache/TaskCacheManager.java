/*
 * Caches TaskCacheItem objects by task id in an ObjectCache that the private constructor of this
 * singleton creates once. find returns the cached item or, on a miss, loads the task and stores
 * a new item. The tree data of tasks (children, subtree figures, ACL) is kept by
 * TaskRelatedManager, which the constructor loads. The invalidate methods are called by the
 * adapters after each committed change: they drop or clear what the change made stale in the
 * items, tell TaskRelatedManager, and bring the full-text index up to date for changes that
 * touch indexed text (name, description, messages) or add or remove a task.
 *
 * No method here holds a lock while it calls into an item, and find takes only the cache's own
 * short lock, because items call back into find while they hold their own lock (for example
 * TaskCacheItem.invalidateMessages through MessageCacheManager.invalidateForTask).
 */
package gran.cache;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.exception.GranException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;
import net.sf.swarmcache.CacheConfiguration;
import net.sf.swarmcache.CacheConfigurationManager;
import net.sf.swarmcache.CacheFactory;
import net.sf.swarmcache.ObjectCache;

public class TaskCacheManager {
    private static TaskCacheManager instance;

    private ObjectCache taskCache;

    /**
     * Changed by every invalidation that drops items. find stores a loaded item only if this did
     * not change while it was loading, so an item read before a change is never kept after it.
     */
    private volatile int drops = 0;

    /**
     * Creates the cache and loads the task tree.
     */
    private TaskCacheManager() throws GranException {
        try {
            CacheConfiguration conf = CacheConfigurationManager.getConfig();
            taskCache = new CacheFactory(conf).createCache("taskCache");
            TaskRelatedManager.getInstance().getCache();
        } catch (Exception e) {
            throw new GranException(e, "Task cache initialization failed");
        }
    }

    public static synchronized TaskCacheManager getInstance() throws GranException {
        if (instance == null) instance = new TaskCacheManager();
        return instance;
    }

    /**
     * Returns the item of the task, loading and storing it on a miss; null for a null id or for a
     * task that does not exist.
     */
    public TaskCacheItem find(String taskId) throws GranException {
        if (taskId == null) return null;
        TaskCacheItem item = (TaskCacheItem)taskCache.get(taskId);
        if (item != null) return item;
        int before = drops;
        item = new TaskCacheItem(taskId);
        if (item.getTask() == null) return null;
        if (before == drops) taskCache.put(taskId, item);
        return item;
    }

    /**
     * Returns the item of the task with this number, or null when no task has it.
     */
    public TaskCacheItem findByNumber(String number) throws GranException {
        String id = null;
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List ids = sess.createQuery("select t.id from t in class gran.model.Task where t.number=?")
                    .setString(0, number).setCacheable(true).list();
                if (!ids.isEmpty()) id = (String)ids.get(0);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
        return id != null ? find(id) : null;
    }

    /**
     * After the task's own fields changed: the item is dropped so that every view of it is built
     * again, the task's update date and actual budget are read again for the subtree figures of
     * its ancestors, and the task is indexed again.
     */
    public void invalidateWhenUpdate(String taskId) throws GranException {
        drops++;
        taskCache.clear(taskId);
        TaskRelatedManager.getInstance().reloadTask(taskId);
        AdapterManager.getInstance().getIndexAdapterManager().reIndexTask(taskId);
    }

    /**
     * After a task was created: the tree is read again so that the parent lists the new child,
     * and the new task is added to the index.
     */
    public void invalidateWhenInsert(String newTaskId) throws GranException {
        TaskRelatedManager.getInstance().invalidate();
        AdapterManager.getInstance().getIndexAdapterManager().indexTask(newTaskId);
    }

    /**
     * After the task was moved from one parent to another (its other fields may have changed as
     * well). The UDF values of every task below it were built from UDFs inherited along the old
     * chain of parents, so they are cleared; the moved item itself is dropped; the tree is read
     * again, which brings both parents (oldParentId and newParentId) and their subtree figures up
     * to date; the task is indexed again.
     */
    public void invalidateWhenMove(String taskId, String oldParentId, String newParentId) throws GranException {
        for (Iterator it = TaskRelatedManager.getInstance().getChildrenRecursive(taskId).iterator(); it.hasNext();) {
            TaskCacheItem item = (TaskCacheItem)taskCache.get(it.next());
            if (item != null) item.invalidateUDFValues();
        }
        drops++;
        taskCache.clear(taskId);
        TaskRelatedManager.getInstance().invalidate();
        AdapterManager.getInstance().getIndexAdapterManager().reIndexTask(taskId);
    }

    /**
     * After the task was deleted, which in the database deletes every task below it too: the
     * items of all of them are dropped and they leave the index, then the tree is read again. The
     * tasks below are taken from the tree as it was before the delete.
     */
    public void invalidateWhenRemove(String taskId) throws GranException {
        ArrayList removed = TaskRelatedManager.getInstance().getChildrenRecursive(taskId);
        removed.add(0, taskId);
        drops++;
        for (Iterator it = removed.iterator(); it.hasNext();) {
            String id = (String)it.next();
            taskCache.clear(id);
            AdapterManager.getInstance().getIndexAdapterManager().deleteTask(id);
        }
        TaskRelatedManager.getInstance().invalidate();
    }

    /**
     * After a message of the task was added or deleted: the item's message list and the cached
     * messages of the task are dropped. The caller then updates the task's actual budget and calls
     * invalidateWhenUpdate, which indexes the task again.
     */
    public void invalidateWhenChangeMessages(String taskId) throws GranException {
        TaskCacheItem item = find(taskId);
        if (item != null) item.invalidateWhenChangeMessages();
    }

    /**
     * After an ACL entry on the task was added or removed: the task's entries are read again.
     */
    public void invalidateAcl(String taskId) throws GranException {
        TaskRelatedManager.getInstance().reloadAcl(taskId);
    }

    public void invalidateAttachments(String taskId) throws GranException {
        TaskCacheItem item = (TaskCacheItem)taskCache.get(taskId);
        if (item != null) item.invalidateAttachments();
    }

    /**
     * After a UDF value of the task was set: only the task's own values are cleared.
     */
    public void invalidateUDF(String taskId) throws GranException {
        TaskCacheItem item = (TaskCacheItem)taskCache.get(taskId);
        if (item != null) item.invalidateUDFValues();
    }

    /**
     * After a UDF defined on the task, or a list entry of it, was created, changed or deleted. The
     * task's UDF lists and values are cleared; the tasks below it inherit the UDF, so their values
     * are cleared too.
     */
    public void invalidateUDFWhenChange(String taskId) throws GranException {
        TaskCacheItem item = (TaskCacheItem)taskCache.get(taskId);
        if (item != null) item.invalidateUDF();
        for (Iterator it = TaskRelatedManager.getInstance().getChildrenRecursive(taskId).iterator(); it.hasNext();) {
            item = (TaskCacheItem)taskCache.get(it.next());
            if (item != null) item.invalidateUDFValues();
        }
    }

    /**
     * After a workflow UDF, or a list entry of it, was created, changed or deleted. Any task may
     * use that workflow, so every item is dropped.
     */
    public void invalidateUDFWhenChange() throws GranException {
        drops++;
        taskCache.clearAll();
    }

    /**
     * Called by the indexer after it indexed the task through an item of its own, which filled
     * the message cache with the task's messages: those messages are dropped again. An item that
     * had to be loaded for this is not kept.
     */
    public void invalidateWhenIndex(String taskId) throws GranException {
        boolean cached = taskCache.get(taskId) != null;
        TaskCacheItem item = find(taskId);
        if (item == null) return;
        item.invalidateWhenChangeMessages();
        if (!cached) taskCache.clear(taskId);
    }
}
