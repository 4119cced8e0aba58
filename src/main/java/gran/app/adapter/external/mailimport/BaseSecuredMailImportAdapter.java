/*
 * Stores, changes and removes mail-import records through Hibernate. Each of the three data
 * methods opens its own session and transaction, commits on success, rolls back on any exception
 * and always closes the session. Deletion finds the record by task id, update overwrites an
 * existing record's keywords, search-in code and category, and creation builds a new record under
 * a generated hex UUID. The sessionid argument is never read.
 */
package gran.app.adapter.external.mailimport;

import gran.app.Config;
import gran.app.adapter.external.SecuredMailImportAdapter;
import gran.cache.TaskCacheManager;
import gran.exception.CantDeleteMailImportException;
import gran.exception.GranException;
import gran.exception.UserException;
import gran.model.Category;
import gran.model.MailImport;

import java.util.List;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

/**
 * The <CODE>BaseSecuredMailImportAdapter</CODE> implements Kernel methods
 * for MailImport Adapter.
 * @see gran.app.adapter.external.SecuredMailImportAdapter
 */

public class BaseSecuredMailImportAdapter
      implements SecuredMailImportAdapter {

    public boolean init() {
      return true;
    }

    public String getDescription() {
      return "Base MailImport Kernel Adapter";
    }

    public void deleteMailImportImpl(String sessionid, String taskId)
          throws GranException {
      try {
        Session sess = Config.getInstance().getSessionFactory().openSession();
        try {
          Transaction trans = sess.beginTransaction();
	  MailImport mi=null;
          try {
	    // Only the first match is deleted; with no match nothing is deleted, but the transaction
	    // still commits and no error is raised.
	    List list=sess.createQuery("from m in class gran.model.MailImport where m.task=?").setString(0,taskId).setCacheable(true).list();
            if(list.size() > 0)
              mi = (MailImport)list.get(0);
            if(mi!=null)
              sess.delete( mi );
            sess.flush();
            trans.commit();
          } catch (Exception ex) {
	    trans.rollback();
            // If the failure happens before a record was found, mi is still null and an empty id
            // is reported.
            throw new CantDeleteMailImportException(ex, (mi!=null? mi.getId(): ""));
          }
        } finally {
          sess.close();
        }
      } catch (UserException de) {
        throw de;
      } catch (Exception ex) {
        throw new GranException( ex.getMessage() );
      }
    }

    public void  updateMailImportImpl(String sessionid, String id, String keywords, String searchIn, String category)
    	throws GranException {
      try {
        Session sess = Config.getInstance().getSessionFactory().openSession();
        Transaction trans = sess.beginTransaction();
        try {
          // The record is loaded by primary id, not by task as in deletion, and the category is
          // resolved the same way from its id.
          MailImport mi = (MailImport) sess.load(MailImport.class, id );
          mi.setKeywords( keywords );
          // searchIn is parsed with new Integer, so non-numeric text such as "abc" throws
          // NumberFormatException and the update is rolled back.
          mi.setSearchIn( new Integer( searchIn ) );
          mi.setCategory( (Category) sess.load(Category.class, category) );

          sess.flush();
          trans.commit();
        } catch (Exception ex) {
          trans.rollback();
          throw new GranException( ex );
        } finally {
          sess.close();
        }
      } catch( Exception ex ) {
      	throw new GranException( ex );
      }
    }

    public String createMailImportImpl
      (String sessionid, String task, String keywords, String searchIn, String category, String result)
    	throws GranException {
      try {
        Session sess = Config.getInstance().getSessionFactory().openSession();
        Transaction trans = sess.beginTransaction();
        String id = null;
        try {
          // Passing null to UUIDHexGenerator is enough here, because its generate method does not
          // use its arguments.
          id = (String) new net.sf.hibernate.id.UUIDHexGenerator().generate(null, null);
	  // The task comes from TaskCacheManager rather than the open session, while the category is
	  // loaded from the session.
	  MailImport mailImport = new MailImport( id, keywords, new Integer( searchIn ),
				(Category) sess.load(Category.class, category),
				TaskCacheManager.getInstance().find(task).getTask());
	  sess.save( mailImport );
          trans.commit();
        } catch (Exception ex) {
          trans.rollback();
          throw new GranException( ex );
        } finally {
          sess.close();
        }
        // The id is returned only after the commit and close succeed.
        return id;
      } catch( Exception ex ) {
      	throw new GranException( ex );
      }
    }

}
