/*
 * Turns one cached task into an index document with four fields: id, name, description, and
 * message, the text of all its messages. Name and description get higher boosts so matches there
 * rank above message matches. A null name or description is stored as an empty string. Any failure
 * is wrapped in GranException.
 */
package gran.app.adapter.kernel.index;

import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheItem;
import gran.exception.GranException;
import gran.tools.Logger;

import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Returns Document for Task tci
 */
public class TaskDocument {

	private static transient Logger log = new Logger("gran.app.lucene.TaskDocument");
	
	public static Document Document(TaskCacheItem tci, String enc) throws GranException {	// return Lucene document for task tci
		Document doc = new Document();
		try {
			doc.add(Field.Text("id", tci.getTask().getId()));
			doc.add(Field.Text("name", tci.getTask().getName()!=null?tci.getTask().getName():""));
			// Boosts apply per field; message keeps the default of 1, so a name match weighs ten
			// times a message match.
			doc.getField("name").setBoost(10);	// task name has priority 10
			doc.add(Field.Text("description", tci.getDescription()!=null?tci.getDescription():""));
			doc.getField("description").setBoost(5);	// task description has priority 5
			StringBuffer text = new StringBuffer();
			// Message descriptions are joined one per line; messages with a null description are
			// skipped, and a task with no messages gets an empty message field.
			for (Iterator it = tci.getMessages().iterator(); it.hasNext();) {
				MessageCacheItem msg = (MessageCacheItem)it.next();
				if (msg.getDescription()!=null) text.append(msg.getDescription()+"\n");		// include message descriptions to index
			}
			doc.add(Field.Text("message", text.toString()));
			return doc;	// default priority 1
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	/**
	 * Private so the class is used only through its static method.
	 */
	private TaskDocument() { }

}
