/*
 * Passes each index operation to every adapter in the list it was given, in list order. Void
 * operations simply call all adapters. search and checkLuceneCharacter chain or overwrite a result
 * variable, so the last adapter's value is the one returned. With an empty list they return null.
 */
package gran.app.adapter.kernel.index;

import gran.app.adapter.kernel.IndexAdapter;
import gran.exception.GranException;

import java.util.ArrayList;
import java.util.Iterator;

/**
*  Holds the registered IndexAdapters
*/

public class IndexAdapterManager {
	/**
	 * The list is held as given and is not copied, so later changes by the caller are seen here.
	 */
	private ArrayList adapterList = null;

	public IndexAdapterManager(ArrayList adapters) {
		adapterList = adapters;
	}
	
	public void index() throws GranException {
		for (Iterator iter = adapterList.iterator(); iter.hasNext(); ) {
			IndexAdapter adp = (IndexAdapter) iter.next();
			adp.indexImpl();
		}
	}

	public void reIndexTask(String task_id) {
		for (Iterator iter = adapterList.iterator(); iter.hasNext(); ) {
			IndexAdapter adp = (IndexAdapter) iter.next();
			adp.reIndexTaskImpl(task_id);
		}
	}
	
	public void indexTask(String task_id) {
		for (Iterator iter = adapterList.iterator(); iter.hasNext(); ) {
			IndexAdapter adp = (IndexAdapter) iter.next();
			adp.indexTaskImpl(task_id);
		}
	}

	public void deleteTask(String task_id) {
		for (Iterator iter = adapterList.iterator(); iter.hasNext(); ) {
			IndexAdapter adp = (IndexAdapter) iter.next();
			adp.deleteTaskImpl(task_id);
		}
	}

	/**
	 * Each adapter receives the previous adapter's result as ret. BaseIndexAdapter ignores that
	 * argument, so with several such adapters only the last search counts.
	 */
	public ArrayList search(String word, String keyword) throws GranException {
		ArrayList ret = null;
		for (Iterator iter = adapterList.iterator(); iter.hasNext(); ) {
			IndexAdapter adp = (IndexAdapter) iter.next();
			ret = adp.searchImpl(word, keyword, ret);
		}
		return ret;
	}

	public String checkLuceneCharacter(String s) throws GranException {
		String ret = null;
		for (Iterator iter = adapterList.iterator(); iter.hasNext(); ) {
			IndexAdapter adp = (IndexAdapter) iter.next();
			ret = adp.checkLuceneCharacterImpl(s);
		}
		return ret;
	}
}
