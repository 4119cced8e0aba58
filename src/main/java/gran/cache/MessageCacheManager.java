/*
 * Caches MessageCacheItem objects by message id in a SwarmCache ObjectCache, which the private
 * constructor of this singleton creates once. find checks the cache and, on a miss, loads the
 * message from the database and stores it. listMessages queries a task's messages in time order,
 * reusing cached items and storing new ones. Entries can be removed per message id, per task
 * through TaskCacheManager, or all at once when a workflow changes. accessCount and hitCount feed
 * the hit-rate text that getCacheInfo returns.
 */
package gran.cache;

import gran.app.Config;
import gran.exception.GranException;
import gran.model.Message;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;
import net.sf.swarmcache.CacheConfiguration;
import net.sf.swarmcache.CacheConfigurationManager;
import net.sf.swarmcache.CacheFactory;
import net.sf.swarmcache.ObjectCache;

/**
 * Кэш сообщений (MessageCacheItem) по id.
 */
public class MessageCacheManager  {
    private final transient Logger log = new Logger(getClass());

    /**
     * The field is static but is assigned by the constructor, so it is set once getInstance has
     * built the instance.
     */
    private static ObjectCache messageCache;
    private static MessageCacheManager instance;
    /**
     * Both counters start at 1, so getCacheInfo never divides by zero and reports 100% before any
     * lookup.
     */
    private int accessCount = 1;
    private int hitCount = 1;

    /**
     * Создает кэш сообщений.
     *
     * @throws GranException
     */
    private MessageCacheManager() throws GranException {
        try {
            CacheConfiguration conf = CacheConfigurationManager.getConfig();
            messageCache = new CacheFactory(conf).createCache("messageCache");
        }
        catch(Exception e)
        {
            throw new GranException("Message cache initialization failed");
        }
    }

    public static synchronized MessageCacheManager getInstance() throws GranException
    {
        if (instance == null) instance = new MessageCacheManager();
        return instance;
    }

    /**
     * Every call counts as an access, and a hit is counted only when the cache returned an item.
     * Passing fromCache as false forces a database load. find is the only caller and always passes
     * true.
     */
    private MessageCacheItem getItem(String id, boolean fromCache) throws GranException {
        MessageCacheItem item = null;
        synchronized (this) { accessCount++; }
        if (fromCache) item = (MessageCacheItem) messageCache.get(id);
        if (item == null)
            item = loadItem(id);
        else
            synchronized (this) { hitCount++; }
        return item;
    }

    //Загружает MessageCacheItem с указанным id и кладет его в кэш
    private MessageCacheItem loadItem(String id) throws GranException {
        // The item is fully loaded by findById before it is put, so the cache never holds an item
        // with uninitialized associations.
        MessageCacheItem item = MessageCacheItem.findById(id);
        try {
            messageCache.put(id, item);
        }
        catch (Exception e) {
            throw new GranException(e);
        }
        return item;
    }
    
    
    private void storeItem(MessageCacheItem item) throws GranException {
        try{
            // Clearing before the put replaces any entry already held under the same message id.
            messageCache.clear(item.getMessage().getId());
            messageCache.put(item.getMessage().getId(), item);
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * удаляет объект из кэша
     *
     * @param item    удаляемый объект
     */
    private void removeItem(MessageCacheItem item) throws GranException {
        try{
            messageCache.clear(item.getMessage().getId());
        }
        catch(Exception e){
            throw new GranException(e);
        }
    }

    
    // удаление сообщения из кеша по id.
    public void removeItem(String id) throws GranException {
        try{
            messageCache.clear(id);
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    
    /**
     * ищет сообщение с указанным id, сначала в кэше
     * @param id    id сообщения
     * @return объект MessageCacheItem
     */
    public MessageCacheItem find( String id ) throws GranException
    {
        
        return getItem(id, true);
    }

    public String getCacheInfo()
    {
        // Gives an integer percentage of hits over accesses. For example, after three finds with
        // two hits, accessCount is 4 and hitCount is 3, giving 300/4 = 75%.
        return new Integer((int)(hitCount*100L/accessCount)).toString()+"%";
    }

    // полный сброс.
    private void invalidate()
    {
        messageCache.clearAll();
    }

    // Удаляет из кэша все сообщения задачи.
    void invalidateForTask(String taskid) throws GranException
    {
        // Uses the task cache's message list to learn which ids to drop. Only those messages are
        // cleared; messages of other tasks stay cached.
        TaskCacheItem tci = TaskCacheManager.getInstance().find(taskid);
        for (Iterator it = tci.getMessages().iterator(); it.hasNext();)
        {
            MessageCacheItem mci = (MessageCacheItem)it.next();
            removeItem(mci);
        }
    }

    // Полный сброс при изменении workflow.
    void invalidateWhenChangeWorkflow()
            throws GranException {
        invalidate();
    }

    ArrayList listMessages(String taskId)
      throws GranException
    {
        try
        {
            ArrayList messages = new ArrayList();
            // get Hibernate-сессию через SessionFactory
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try
            {
                List mList = sess.createQuery("select m from m in class gran.model.Message" +
                  " where m.task=? order by m.time").setString(0, taskId)
                  .setCacheable(true)
                  .list();

                for(Iterator it=mList.iterator();it.hasNext();)
                {
                    Message m = (Message) it.next();
                    // Messages already cached are reused instead of being wrapped again. New ones
                    // are wrapped while this session is still open, so their associations load,
                    // and then they are stored.
                    MessageCacheItem mci = (MessageCacheItem)messageCache.get(m.getId());
                    if(mci==null)
                    {
                        mci = new MessageCacheItem(m);
                        storeItem(mci);
                    }
                    messages.add(mci);
                }
            }
            catch (Exception ex)
            {
                throw new GranException(ex);
            }
            finally
            {
                // The session is closed in finally, after all items are built, whether or not the
                // loop failed.
                sess.close();
            }
            return messages;
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }

}
