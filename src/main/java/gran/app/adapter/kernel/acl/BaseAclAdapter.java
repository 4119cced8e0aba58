/*
 * Stores ACL rows through Hibernate and reads back the task ids a user can reach directly.
 * createAclImpl builds an Acl from cached task and user data plus an owner loaded in the session.
 * It saves the Acl in its own transaction and then invalidates that task's cached ACL.
 * getDirectAccessListImpl queries task ids for one user and ignores the list passed in by earlier
 * adapters.
 */
package gran.app.adapter.kernel.acl;

import gran.app.Config;
import gran.app.adapter.kernel.AclAdapter;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Acl;
import gran.model.User;
import gran.tools.Logger;

import java.util.ArrayList;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

/**
 * Default ACL adapter backed by Hibernate
 */
public class BaseAclAdapter implements AclAdapter{
	private static transient Logger log = new Logger(BaseAclAdapter.class);

    public boolean init() {
	    return true;
	}

    public String getDescription() {
        return "Base Acl Adapter";
    }

	/**
	* creates an ACL entry and returns its id
	*/
    public String createAclImpl(String taskId, String userId, String ownerId) throws GranException {
		log.call("createAclImpl");
		String aclid=null;

		try {
	        Session sess=Config.getInstance().getSessionFactory().openSession();
	        Transaction tr=null;
	        try{
	            tr=sess.beginTransaction();
				UserCacheItem uci=UserCacheManager.getInstance().find(userId);

				// The id is generated here rather than on save, so the same value is both stored
				// and returned.
				aclid=(String)new UUIDHexGenerator().generate(null,null);
	        	// A null from either cache lookup raises an exception inside the try. The
	        	// transaction is then rolled back and the exception is wrapped in GranException.
	        	Acl acl= new Acl(aclid,TaskCacheManager.getInstance().find(
	        			taskId).getTask(), uci.getUser(),
	        			uci.getUser().getPrstatus(),(User)sess.load(User.class, ownerId));

	            sess.flush();
	            sess.save(acl);
	            tr.commit();
			} catch (Exception ex){
           	    if (tr != null) tr.rollback();
				throw new GranException(ex);
	        }finally{
	            sess.close();
	        }
			// This runs only after a successful commit, so a failed insert leaves the cached ACL
			// untouched.
			TaskCacheManager.getInstance().invalidateAcl(taskId);
			return aclid;
		} catch (Exception e){
			throw new GranException(e);
		}
    }

    public ArrayList getDirectAccessListImpl(String userid, ArrayList l) throws GranException{
		try {
			ArrayList result;
	        Session sess=Config.getInstance().getSessionFactory().openSession();
	        try{
				// The query is marked cacheable, so repeated calls for the same user may be served
				// from Hibernate's query cache.
				result=new ArrayList(sess.createQuery("select p.task.id from p in class gran.model.Acl "+
								"where p.user = ?").setString(0, userid).setCacheable(true).list());
			} catch (Exception ex){
				throw new GranException(ex);
			}finally{
				sess.close();
			}
			return result;
		} catch (Exception e){
			throw new GranException(e);
		}

    }
}
