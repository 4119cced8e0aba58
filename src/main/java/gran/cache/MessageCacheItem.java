/*
 * Wraps one Message loaded through Hibernate so that it can be kept in the message cache. The
 * constructor forces the message and its handler, status, task, submitter, priority and resolution
 * to load while a session is open, and the getters later read them without a session. findById
 * opens its own session to load and wrap a single message. The description is resolved on first
 * request, from the longtext adapter when the message has a longtext, and is cached along with its
 * Wiki-rendered HTML.
 */
package gran.cache;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.exception.GranException;
import gran.model.Message;
import gran.model.Mstatus;
import gran.model.Priority;
import gran.model.Resolution;
import gran.model.Task;
import gran.model.User;
import gran.tools.Logger;
import gran.tools.Wiki;

import java.io.Serializable;
import java.sql.Timestamp;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;

public class MessageCacheItem implements Serializable, MessageBean
{
    private static transient Logger log = new Logger("gran.cache.MessageCacheItem");

    private String description;
    private Message message;
    private String wikiParsedDescription;

    /**
     * Any failure in loading or wrapping reaches the caller as a GranException whose text carries
     * the id. The session is closed in either case, after the constructor has finished
     * initializing the associations.
     */
    public static MessageCacheItem findById(String id) throws GranException
    {
        MessageCacheItem mci = null;
        try
        {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try
            {
                mci = new MessageCacheItem((Message) sess.load(Message.class, id));
            }
            catch (Exception ex)
            {
                throw new GranException(ex);
            }
            finally
            {
                sess.close();
            }
        }
        catch (Exception e)
        {
            throw new GranException(e, "Message; id = " + id);
        }
        return mci;
    }

    public MessageCacheItem(Message mes) throws GranException
    {
        try
        {
            message = mes;
            // Each association is initialized here because the item outlives the session. The
            // nested prstatus and workflow are reached only after checking that their parent is
            // non-null, since calling a getter on null would throw.
            Hibernate.initialize(message);
            Hibernate.initialize(message.getHandler());
            if(message.getHandler() != null)
                Hibernate.initialize(message.getHandler().getPrstatus());
            Hibernate.initialize(message.getMstatus());
            if(message.getMstatus() != null)
                Hibernate.initialize(message.getMstatus().getWorkflow());
            Hibernate.initialize(message.getTask());
            Hibernate.initialize(message.getSubmitter());
            Hibernate.initialize(message.getPriority());
            Hibernate.initialize(message.getResolution());
        }
        catch (Exception ex)
        {
            throw new GranException(ex);
        }

    }

    public String getDescription() throws GranException
    {
        // The description is resolved once and then kept. If both sources yield null, the lookup
        // is repeated on every call.
        if(description == null)
            if(getMessage().getLongtext() != null)
                description = AdapterManager.getInstance().getLongtextAdapterManager().getLongtext(getMessage().getLongtext().getId());
            else
                description = getMessage().getDescription();
        return description;
    }

    public String getWikiParsedDescription() throws GranException
    {
        if(wikiParsedDescription == null)
        {
            // Rendering uses the resolved description and the configured site URL. The HTML is
            // kept so that later calls skip the parsing.
            Wiki wiki = new Wiki(getDescription(), Config.getInstance().getSiteURL());
            wikiParsedDescription = wiki.toHTML();
        }
        return wikiParsedDescription;
    }

    public Double getHours()
    {
        return message.getHrs();
    }

    public Message getMessage()
    {
        return message;
    }

    public User getHandler()
    {
        return getMessage().getHandler();
    }

    public String getSubmitterName()
    {
        // These name helpers return null instead of throwing when the message has no such
        // association.
        if(getSubmitter()!=null)
          return getSubmitter().getName();
        return null;
    }

    public String getHandlerName()
    {
        if(getHandler()!=null)
          return getHandler().getName();
        return null;
    }

    public String getMessageTypeName()
    {
        if(getMstatus()!=null)
          return getMstatus().getName();
        return null;
    }

    public Timestamp getDate()
    {
        return getMessage().getTime();
    }

    public String getResolutionName()
    {
        if(getResolution()!=null)
          return getResolution().getName();
        return null;
    }

    public Task getTask()
    {
        return getMessage().getTask();
    }

    public User getSubmitter()
    {
        return getMessage().getSubmitter();
    }

    public Resolution getResolution()
    {
        return getMessage().getResolution();
    }

    public Mstatus getMstatus()
    {
        return getMessage().getMstatus();
    }

    public Priority getPriority()
    {
        return getMessage().getPriority();
    }
}
