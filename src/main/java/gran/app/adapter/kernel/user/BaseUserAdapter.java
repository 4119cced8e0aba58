/*
 * Manages users stored through Hibernate and arranged in a hierarchy where each User points to its
 * manager. Writes open one session and transaction per call, commit or roll back, and always close
 * the session. After a write commits, the code clears the UserCacheManager entries for the user
 * and its parents. Hierarchy walks read users through the cache and climb manager links upward.
 * Each Impl method is one link in the chain that UserAdapterManager drives, and it receives the
 * previous adapter's result.
 */
package gran.app.adapter.kernel.user;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.UserAdapter;
import gran.cache.UserCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.CantCreateUserException;
import gran.exception.DuplicateUserLoginException;
import gran.exception.GranException;
import gran.exception.UserException;
import gran.model.EmailType;
import gran.model.Prstatus;
import gran.model.User;
import gran.tools.Logger;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

/**
 * Base User Kernel Adapter implements standard user Adapter
 * functionality.
 */
public class BaseUserAdapter implements UserAdapter {
	private static transient Logger log = new Logger("gran.app.adapter.kernel.user.BaseUserAdapter");
	
	/**
	 * Called after loading of adapter.
	 *
	 * @return always true
	 */
	public boolean init() {
		// Loading this adapter needs no setup, so it always succeeds.
		return true;
	}

	/**
	 * Get descriptive adapter name
	 */
	public String getDescription() {
		return "Base User Kernel Adapter";
	}




	/**
	 * Create new user
	 *
	 * @param parentUserId  id of parent user
	 * @param login user login
	 * @param name user name
	 * @param prstatusId presentation status id
	 * @return id of newly created user
	 */
	public String createUserImpl(String parentUserId, String login, String name, String prstatusId, String result) throws GranException {
		// A login that already belongs to any user fails here with DuplicateUserLoginException,
		// before the session for the insert is opened.
		if(isUserWithLoginExists(login)) {
			throw new DuplicateUserLoginException();
		}
		String userid = null;
		// The parent is read from the user cache by parentUserId. The new user takes it as manager
		// and inherits its company, locale and timezone below.
		User manager = UserCacheManager.getInstance().find(parentUserId).getUser();
		try {
			Session sess = Config.getInstance().getSessionFactory().openSession();
			Transaction tr = sess.beginTransaction();
			User u = null;
			try {
				// The status is loaded through the same session that saves the user.
				Prstatus status = (Prstatus)sess.load(Prstatus.class, prstatusId);

				// create user
				userid = (String)new UUIDHexGenerator().generate(null, null);
				u = new User(userid, login, name, status, manager);
				u.setCompany(manager.getCompany());
				u.setLocale(manager.getLocale());
				u.setTimezone(manager.getTimezone());
				// Every new user gets the email type with id "1", starts active (1) and is allowed
				// 0 children until setMaximumChildrenAllowedImpl changes that.
				u.setEmailType((EmailType)sess.load(EmailType.class,"1"));
				u.setActive(new Integer(1));
				u.setChildAllowed(new Integer(0));
				sess.save(u);
				// Flushing makes the insert run inside this try, where any failure rolls back and
				// becomes CantCreateUserException.
				sess.flush();
				tr.commit();
			} catch(Exception ex) {
				tr.rollback();
				throw new CantCreateUserException(ex);
			} finally {
				sess.close();
			}

			// set initial password here
			String pwd = "p" + Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
			AdapterManager.getInstance().getAuthAdapterManager().changePassword(u,pwd);
			// Clears the cached entries for the new user and its parents, so cached parent data
			// picks up the new child.
			UserCacheManager.getInstance().invalidateUserAndParents(u.getId());
			return u.getId();
		} catch(UserException ex) {
			throw ex;
		} catch(Exception ex) {
			throw new GranException(ex);
		}
	}

    /**
     * get chain of users from startid and go to parent with stopid.
     *
     * @param startid - UUID of user
     * @param stopid - UUID of user
     * @param result - result of previous adapter in chain
     * @return chain of users, or null if startid is not found above stopid
     */
    public LinkedList getUserChainImpl(String startid, String stopid, LinkedList result)
        throws GranException {
        try {
          LinkedList list = new LinkedList();
          // A null stopid means there is nothing to walk, so the result is an empty list rather
          // than null.
          if(stopid == null) {
              return list;
          }
          // When start and stop are the same, the result is a one-item list holding that user's
          // cache item.
          if(startid != null && stopid != null && startid.equals(stopid)) {
              list.add(UserCacheManager.getInstance().find(startid));
              return list;
          }
          // Walks upward from stopid through manager links and prepends each cache item, so the
          // list ends up topmost first. Example with A managing B, and B managing C: startid A
          // with stopid C adds C, then B, then sees that the next id is A and stops, giving [B,
          // C]. startid itself is never added. With a null startid the walk runs to the root and
          // includes it.
          String nextid = stopid;
          while(true) {
		      UserCacheItem uci = UserCacheManager.getInstance().find(nextid);
              list.addFirst(uci);
              nextid = (uci.getUser().getManager() == null) ? null : uci.getUser().getManager().getId();
              // With no startid, a null or empty manager id ends the walk at the root. With a
              // startid, reaching that id ends it.
              if(((nextid == null || nextid.equals("") || nextid.length() == 0) && startid == null) ||
            	 (startid != null && nextid != null && !nextid.equals("") && nextid.length() != 0 && nextid.equals(startid))) {
                  break;
              }
              // Reaching the top without meeting startid means startid is not above stopid. The
              // answer is then null rather than a partial chain.
              if(startid != null && (nextid == null || nextid.equals("") || nextid.length() == 0)) {
                  list = null;
                  break;
              }
          }
          return list;
        } catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * get chain of user ids from startid and go to parent with stopid.
     *
     * @param startid - UUID of user
     * @param stopid - UUID of user
     * @param result - result of previous adapter in chain
     * @return chain of user ids, or null if startid is not found above stopid
     */
    public LinkedList getUserIdChainImpl(String startid, String stopid, LinkedList result)
        throws GranException {
        try {
          LinkedList list = new LinkedList();
          if(stopid == null) {
              return list;
          }
          if(startid != null && startid.equals(stopid)) {
              list.add(startid);
              return list;
          }
          // This is the same upward walk as getUserChainImpl but it collects ids, and only a null
          // manager ends it. With A above B above C, startid A and stopid C give ["B", "C"];
          // startid null gives ["A", "B", "C"].
          String nextid = stopid;
          while(true) {
		      UserCacheItem uci = UserCacheManager.getInstance().find(nextid);
              list.addFirst(uci.getUser().getId());
              nextid = (uci.getUser().getManager() == null) ? null : uci.getUser().getManager().getId();
              if((nextid == null && startid == null) || (startid != null && nextid != null && nextid.equals(startid))) {
                  break;
              }
              if(startid != null && nextid == null) {
                  list = null;
                  break;
              }
          }
          return list;
        } catch(Exception e) {
            throw new GranException(e);
        }
    }

	/**
	 * Find direct children of user
	 *
	 * @param id user id
	 * @return list of children (User)
	 * @exception GranException if something goes wrong
	 */
	public ArrayList getChildrenImpl(String id, ArrayList result) throws GranException {
        try {
	        ArrayList children = new ArrayList();
			Session sess = Config.getInstance().getSessionFactory().openSession();
			try {
				// Matches users whose manager is the given id. The list may come from Hibernate's
				// query cache.
				List childrenList = sess.createQuery("select user from gran.model.User as user where user.manager = :manager").setString("manager", id).setCacheable(true).list();
				Iterator it = childrenList.iterator();
				while (it.hasNext()) {
					User child = (User)it.next();
					// Forces each entity to load while the session is still open, so the returned
					// users stay readable after the close below.
					Hibernate.initialize(child);
					children.add(child);
				}
			} catch(Exception ex) {
				throw new GranException(ex);
			} finally {
				sess.close();
			}
	        return children;
        } catch(Exception e) {
            throw new GranException(e);
        }
	}

    /**
     * check if parentid is parent of childid in user chain
     *
     * @param parentid - UUID of parent user
     * @param childid - UUID of child user
     * @result true if childid is child of parentid. Otherwise false.
     */
    public boolean isParentOfImpl(String parentid, String childid, boolean result) throws GranException {
	    log.call("isParentOf");
		// Without this guard, a null childid would reach getUserIdChain. That call returns an
		// empty list, not null, for a null stop id, so it would count as a parent.
		if(childid == null) {
			return false;
		}
        // Goes through the whole adapter chain, not just this class. Any non-null chain means
        // parentid lies above childid. A parentid equal to childid also gives true, and so does a
        // null parentid, because the walk then reaches the root.
        return AdapterManager.getInstance().getUserAdapterManager().getUserIdChain(parentid, childid) != null;
    }

	/**
	 * Checks if current user or any of his manager is not set to be inactive
	 *
	 * @param userId user unique ID
	 * @return false if user or any of his managers is inactive
	 */
	public boolean getActiveImpl(String userId, boolean result) throws GranException {
		boolean active = true;
        try {
			User u = AdapterManager.getInstance().getFindAdapterManager().findUserById(userId);
			// Climbs from the user to the root and stops at the first inactive user; only an
			// active value of 0 counts as inactive. If the lookup returns null, the loop never
			// runs and the result is true.
			while(u != null && active) {
				if(u.getActive().intValue() == 0) active = false;
				u = u.getManager();
			}
            return active;
        } catch(Exception e) {
            throw new GranException(e);
        }
	}

	/**
	 * Set maximum user's children allowed
	 *
	 * @param userid user unique id
	 * @param count number of children allowed
	 */
	public void setMaximumChildrenAllowedImpl(String userid, Integer count) throws GranException {
		try {
			Session sess = Config.getInstance().getSessionFactory().openSession();
			Transaction tr = sess.beginTransaction();
			try {
				// The user is loaded into this session, so the new count is written on commit.
				User u = (User)sess.load(User.class, userid);
				u.setChildAllowed(count);
				sess.update(u);
				tr.commit();
			} catch( Exception ex ) {
				tr.rollback();
				throw new GranException(ex);
			} finally {
				sess.close();
			}
			// Runs only after a successful commit, so cached copies of the user and its parents
			// reload the new limit.
			UserCacheManager.getInstance().invalidateUserAndParents(userid);
		} catch(Exception ex) {
			throw new GranException(ex);
		}
	}


    /**
     * Check if user with given login exists.
     *
     * @param login - login of wanted user
     */
	private boolean isUserWithLoginExists(String login)
		throws GranException {
			try {
				Session sess = null;
				List list = null;
				try {
					sess = Config.getInstance().getSessionFactory().openSession();
					// Looks for an exact login match across all users, active or not. The result
					// may be served from the query cache.
					list = sess.createQuery("from u in class gran.model.User where u.login=?").setString(0, login).setCacheable(true).list();
				} catch (Exception e) {
					throw new GranException(e);
				} finally {
					sess.close();
				}
				// Any matching row counts, so a login stays taken for as long as a user holds it.
				if (list == null || list.isEmpty()) {
					return false;
				}
				return true;
			} catch (Exception e) {
				throw new GranException(e);
			}
			
		}
	
	/**
	 * Update user. Errors during the update are rolled back and thrown.
	 *
	 * @param userId user unique ID
	 */
	public void updateUserImpl(
		String userId,
		String name,
		String tel,
		String email,
		String smsmail,
		String prstatusId,
		String timezone,
		String locale,
		String company,
		String emailTypeId,
		String taskId,
		String expire,
		boolean active
		) throws GranException {
			try {
				Session sess = null;
				Transaction tx = null;
				try{
				sess = Config.getInstance().getSessionFactory().openSession();
				tx = sess.beginTransaction();
				// Each listed field is set from its argument as given, all within one transaction.
				User user = (User)sess.load(User.class, userId);
				user.setName(name);
				user.setTel(tel);
				user.setEmail(email);
				user.setSmsmail(smsmail);
                user.setPrstatus((Prstatus)sess.load(Prstatus.class,prstatusId));
				user.setTimezone(timezone);
				user.setLocale(locale);
				user.setCompany(company);
				user.setEmailType((EmailType)sess.load(EmailType.class, emailTypeId));
					// A blank or "0" expire leaves the stored expiry unchanged. Any other value is
					// a whole number of days from now: "3" gives now plus 3 × 86,400,000 =
					// 259,200,000 ms. A non-numeric value throws inside the try, so the whole
					// update is rolled back.
					if(expire !=null && !expire.trim().equals("") && !expire.trim().equals("0")){
						int expireindays= new Integer(expire).intValue();
						long days=24L * 60L * 60L * 1000L; 
						// An int multiplied by a long is computed as a long, so large day counts
						// do not overflow int.
						days= expireindays * days; 
						long time=System.currentTimeMillis()+ days;
						user.setExpireDate(new Timestamp(time));
					}
					// Only a deactivation is applied here: activating goes through the secured
					// update, which checks the number of users allowed.
					if (!active) user.setActive(new Integer(0));
				tx.commit();
				} catch (Exception e) {
					if (tx != null) {
						tx.rollback();
					}
					throw e;
				} finally {
					sess.close();
				}
				// Runs only after a successful commit, so cached copies of the user and its parents
				// are read again.
				UserCacheManager.getInstance().invalidateUserAndParents(userId);
			} catch(Exception e) {
				throw new GranException(e);
			}
	}
}
