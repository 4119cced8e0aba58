/*
 * Builds and queries a full-text index of tasks on disk under the configured index directory. A
 * full build writes every stored task into a fresh index, then leaves a flag file so later builds
 * are skipped while it exists. Single-task add, delete and re-index, and searches, first check
 * that the index exists and is not locked, and only log otherwise. Search results are lists of
 * task id strings. checkLuceneCharacterImpl escapes query syntax characters in user text before it
 * is searched.
 */
package gran.app.adapter.kernel.index;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.IndexAdapter;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;
import gran.model.Task;
import gran.tools.BaseWrapper;
import gran.tools.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.sf.hibernate.Session;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.TokenMgrError;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

/**
*  Standard IndexAdapter
*/

public class BaseIndexAdapter implements IndexAdapter {
	
	private final transient Logger log = new Logger(getClass());

	/**
	 * Subdirectory of the configured index directory that holds the index files.
	 */
	public static String INDEXDIR = "index";						// location for index storage in indexDir

	/**
	 * Name of the flag file in the configured index directory; indexImpl creates it after a
	 * successful build and returns at once while it exists.
	 */
	public static String SKIPFLAG = "skipindex.flag";				// skip indexing process on restart if file exist

	/**
	 * Parallel to SPECIALCHARREPLACE: entry i is replaced by entry i there. The backslash comes
	 * first so backslashes inserted for later entries are not escaped again.
	 */
	static public String SPECIALCHAR[] = {"\\","+","-","&&","||","!","(", ")", "{", "}", "[", "]", "^", "~", "*", "?", ":"};
	static public String SPECIALCHARREPLACE[] = {"\\\\","\\+","\\-","\\&&","\\||","\\!","\\(", "\\)", "\\{", "\\}", "\\[", "\\]", "\\^", "\\~", "\\*", "\\?", "\\:"};

	private String encoding;
	
	/**
	 * Reads the encoding from Config on first call and caches it in the field for later calls.
	 */
	public String getEncoding() {
		if (encoding==null) {
			encoding = Config.getInstance().getEncoding();
		}
		return encoding;
	}
	
	public boolean init() {
		// do nothing
		return true;
	}
	
	public String getDescription() {
		return "Base Index Kernel Adapter";
	}

	/**
	 * Synchronized so two full builds cannot write the same index at once. The index is opened
	 * with create=true, so any existing index is replaced, not added to. If indexDir is null, it
	 * logs several Config values for diagnosis and returns without building. Any failure,
	 * including I/O, is rethrown as GranException, and the skip flag is then not created.
	 */
	public synchronized void indexImpl() throws GranException {
		log.call("indexImpl");
		if (new File(Config.getInstance().getIndexDir()+"/"+SKIPFLAG).exists()) return;	// skip indexing process if there is skipfile
		try {
			Date start = new Date();

			String indexDir = Config.getInstance().getIndexDir();
			if (indexDir==null) {
				log.debug("!!! indexDir == null");
				log.debug("Encoding = "+Config.getInstance().getEncoding());
				log.debug("ForwardEmail = "+Config.getInstance().getForwardEmail());
				log.debug("LogoutURL = "+Config.getInstance().getLogoutURL());
				log.debug("SiteURL = "+Config.getInstance().getSiteURL());
				log.debug("SkinPath = "+Config.getInstance().getSkinPath(null));
				log.debug("SendMail = "+Config.getInstance().isSendMail());
				log.debug("FormMailNotification = "+Config.getInstance().isFormMailNotification());
				log.debug("ForwardUnprocessed = "+Config.getInstance().isForwardUnprocessed());
				log.debug("vallalio.indexDir = "+System.getProperty("vallalio.indexDir"));
				return;
			}

			IndexWriter writer = new IndexWriter(indexDir+"/"+INDEXDIR, new StandardAnalyzer(), true);	// create new index
			try {
				writer.mergeFactor = 20;
				indexDocs(writer);

				// Optimizing and closing must finish before the skip flag is written, so the flag only
				// marks a completed index.
				writer.optimize();
			} finally {
				writer.close();
			}
			new File(Config.getInstance().getIndexDir()+"/"+SKIPFLAG).createNewFile();	// creating skipfile
			Date end = new Date();
			log.debug((end.getTime() - start.getTime()) + " total milliseconds");
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * Loads every Task through one session, which is closed in finally. A failure on one task is
	 * printed and that task is skipped, so the rest are still indexed.
	 */
	private void indexDocs(IndexWriter writer) throws Exception {
		Session sess = Config.getInstance().getSessionFactory().openSession();
		try {
			for (Iterator it = sess.createQuery("select tsk from tsk in class gran.model.Task").
					setCacheable(true).list().iterator();it.hasNext();) {
				try {
				Task tsk = (Task)it.next();
				TaskCacheItem tci = new TaskCacheItem(tsk.getId());	// loads the task
				log.debug("index task "+tsk.getId());
				writer.addDocument(TaskDocument.Document(tci, getEncoding()));
				TaskCacheManager.getInstance().invalidateWhenIndex(tsk.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}catch(Exception ex) {
			throw new GranException(ex);
		} finally {
			sess.close();
		}
	}
	
	/**
	 * The ret argument is not used. If both terms are non-blank, the result is the intersection of
	 * the two id lists. If only one is non-blank, it is that list. If both are null or blank, the
	 * result is null.
	 */
	public ArrayList searchImpl(String word, String keyword, ArrayList ret) throws GranException {
		log.call("searchImpl");
		ArrayList searchres = null;
		try {
			if(word!=null&&!word.trim().equals("")) searchres = searchKey(word);
			if(keyword!=null&&!keyword.trim().equals("")) {
				ArrayList searchres2 = searchKey(keyword);
				if(searchres!=null) searchres.retainAll(searchres2); else searchres = searchres2;
			}
			return searchres;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * Runs the delete and then the add through the adapter manager, so they reach every registered
	 * adapter, not just this one. Exceptions are printed and not thrown.
	 */
	public void reIndexTaskImpl(String id) {
		log.call("reIndexTaskImpl");
		try {
			if(IndexReader.indexExists(Config.getInstance().getIndexDir()+"/"+INDEXDIR)&&!IndexReader.isLocked(Config.getInstance().getIndexDir()+"/"+INDEXDIR)) {
				Date start = new Date();
				AdapterManager.getInstance().getIndexAdapterManager().deleteTask(id);
				AdapterManager.getInstance().getIndexAdapterManager().indexTask(id);
				Date end = new Date();
				log.debug((end.getTime() - start.getTime()) + " total milliseconds");
			} else {
				log.debug("Index does not exist or locked!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Opens the existing index with create=false and appends one document built from the cached
	 * task. A task that is already indexed is not removed first; reIndexTaskImpl handles that.
	 */
	public void indexTaskImpl(String id) {
		log.call("indexTaskImpl");
		try {
			if(IndexReader.indexExists(Config.getInstance().getIndexDir()+"/"+INDEXDIR)&&!IndexReader.isLocked(Config.getInstance().getIndexDir()+"/"+INDEXDIR)) {
				log.debug("index task with id "+ id);

				IndexWriter writer = new IndexWriter(Config.getInstance().getIndexDir()+"/"+INDEXDIR, new StandardAnalyzer(), false);
				try {
					writer.mergeFactor = 5;
					TaskCacheItem tci = TaskCacheManager.getInstance().find(id);
					writer.addDocument(TaskDocument.Document(tci, getEncoding()));
				} finally {
					writer.close();
				}
			} else {
				log.debug("Index does not exist or locked!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Removes every document whose id field holds the given id and logs how many were removed.
	 */
	public void deleteTaskImpl(String id) {
		log.call("deleteTaskImpl");
		try {
			if(IndexReader.indexExists(Config.getInstance().getIndexDir()+"/"+INDEXDIR)&&!IndexReader.isLocked(Config.getInstance().getIndexDir()+"/"+INDEXDIR)) {
				log.debug("delete from index task with id "+ id);

				IndexReader reader = IndexReader.open(Config.getInstance().getIndexDir()+"/"+INDEXDIR);
				try {
					Term term = new Term("id", id);
					int deleted = reader.delete(term);
					log.debug("deleted "+deleted+" documents containing "+term);
				} finally {
					reader.close();
				}
			} else {
				log.debug("Index does not exist or locked!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the decoded text as one query over the name, description and message fields. It keeps
	 * each id once, in hit order. A query that fails to parse is logged and gives an empty list,
	 * as does a missing or locked index. Other errors are rethrown.
	 */
	private ArrayList searchKey(String word) throws GranException {
		log.call("searchKey");
		ArrayList list = new ArrayList();
		try {
			if(IndexReader.indexExists(Config.getInstance().getIndexDir()+"/"+INDEXDIR)&&!IndexReader.isLocked(Config.getInstance().getIndexDir()+"/"+INDEXDIR)) {
				Searcher searcher = new IndexSearcher(Config.getInstance().getIndexDir()+"/"+INDEXDIR);
				try {
					Analyzer analyzer = new StandardAnalyzer();
					Query query = MultiFieldQueryParser.parse(BaseWrapper.decodeString(word), new String[] {"name", "description", "message"},  analyzer);
		
					log.debug("Searching for: " + BaseWrapper.decodeString(word));
					log.debug("Searching for (query): " + query.toString("utf-8"));
		
					Hits hits = searcher.search(query);
		
					log.debug(hits.length() + " total matching documents");
					for (int i = 0; i < hits.length(); i++)	{			// collecting result
						Document doc = hits.doc(i);
						String id = doc.get("id");
						if (id!=null) {
							if (!list.contains(id)) list.add(id);
						}
					}
				} finally {
					searcher.close();
				}
			} else {
				log.debug("Index does not exist or locked!");
			}
		} catch (ParseException pe) {
			log.debug(" caught a " + pe.getClass() + "\n with message: " + pe.getMessage());
			// Error is not fatal
		} catch (TokenMgrError ee) {
			log.debug(" caught a " + ee.getClass() + "\n with message: " + ee.getMessage());
			// Error is not fatal
		} catch (Exception e) {
			log.debug(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			throw new GranException(e);
		}
		return list;
	}

	/**
	 * The text is decoded, and newlines and both quote characters become spaces. Then each special
	 * sequence of the decoded text is prefixed with a backslash. Example: "a+b" gives "a\+b". The plus is
	 * found at 1 and replaced by two characters; the search resumes at 1+2=3 and finds nothing
	 * more. A null input returns null.
	 */
	public String checkLuceneCharacterImpl(String s) throws GranException {
		if(s!=null) {
			StringBuffer res = new StringBuffer(BaseWrapper.decodeString(s).replace('\n',' ').replace('\r',' ').replace('"',' ').replace('\'',' '));
			for(int i = 0;i<SPECIALCHAR.length;i++) {
				if(res.toString().indexOf(SPECIALCHAR[i])!=-1) {
					String source = res.toString();
					int fromIndex = source.indexOf(SPECIALCHAR[i]);
					while(source.indexOf(SPECIALCHAR[i],fromIndex)>-1) {
						res = res.replace(source.indexOf(SPECIALCHAR[i],fromIndex),source.indexOf(SPECIALCHAR[i],fromIndex)+SPECIALCHAR[i].length(),SPECIALCHARREPLACE[i]);
						// next search starts right after the inserted replacement
						fromIndex = source.indexOf(SPECIALCHAR[i],fromIndex) + SPECIALCHARREPLACE[i].length();
						source = res.toString();
					}
				}
			}
			return res.toString();
		} else {
			return s;
		}
	}
}
