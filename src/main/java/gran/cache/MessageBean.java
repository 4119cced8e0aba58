/*
 * The read-only view of one message that pages and mail templates use. MessageCacheItem provides
 * it for a message held in the message cache.
 */
package gran.cache;

import gran.exception.GranException;
import gran.model.Message;
import gran.model.Mstatus;
import gran.model.Priority;
import gran.model.Resolution;
import gran.model.Task;
import gran.model.User;

import java.sql.Timestamp;

public interface MessageBean {

    Message getMessage();

    /**
     * The full text, taken from the longtext when the message has one.
     */
    String getDescription() throws GranException;

    String getWikiParsedDescription() throws GranException;

    Double getHours();

    Timestamp getDate();

    Task getTask();

    User getSubmitter();

    String getSubmitterName();

    User getHandler();

    String getHandlerName();

    Mstatus getMstatus();

    String getMessageTypeName();

    Resolution getResolution();

    String getResolutionName();

    Priority getPriority();
}
