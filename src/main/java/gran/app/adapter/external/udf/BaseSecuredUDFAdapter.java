/*
 * Stores user-defined field definitions, their per-object values and their list entries, using one
 * short-lived Hibernate session and transaction per operation. Public methods come in task, user
 * and workflow variants. They differ only in the kind code (1, 2 or 5) passed to the UDF adapter
 * manager or the private helpers, and in which cache they invalidate afterwards. Helpers apply
 * defaults for blank input, commit, and on any failure roll back and always close the session.
 * Helpers that touch an owner return its id for targeted cache invalidation; kind 5 returns null,
 * so workflow callers use the no-argument invalidation.
 */
package gran.app.adapter.external.udf;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.SecuredUDFAdapter;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.CantDeleteUdfException;
import gran.exception.GranException;
import gran.exception.UserException;
import gran.model.Script;
import gran.model.Udf;
import gran.model.Udflist;
import gran.model.Udfsource;
import gran.model.Udfval;
import gran.tools.Logger;
import gran.tools.formatter.DateFormatter;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.List;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

public class BaseSecuredUDFAdapter implements SecuredUDFAdapter{

	private static Logger logger = new Logger(BaseSecuredUDFAdapter.class);
	
	/**
	 * Has no setup work and always reports success.
	 */
	public boolean init() {
		return true;
	}

	public String getDescription() {
		return "Base Secured UDF Kernel Adapter";
	}

	/**
	 * Resolves the Udfsource for the task id with kind code 1 and creates the field under it. Only
	 * then does it invalidate that task's cached UDF data, so an exception during creation skips
	 * the invalidation.
	 */
	public String createTaskUdfImpl( String sessionid, String id, String caption, 
			String order, String def, String ul, String required, Integer type, 
			String visible, String mail, String formulaLongtext) throws GranException {
		String sourceid = AdapterManager.getInstance().getUDFAdapterManager()
				.getUDFSource(id, 1);
		String udfId = addUDFImpl(sourceid, caption, order, def, ul, required, type, visible, mail, formulaLongtext);
		TaskCacheManager.getInstance().invalidateUDFWhenChange(id);
		return udfId;
	}

	/**
	 * Same flow with kind code 5; invalidation uses the no-argument form because no owner id is
	 * carried through.
	 */
	public String createWorkflowUdfImpl(String sessionid, String id, String caption,
			String order, String def, String ul, String required, Integer type,
			String visible, String mail, String formulaLongtext) throws GranException {
		String sourceid = AdapterManager.getInstance().getUDFAdapterManager()
				.getUDFSource(id, 5);
		String udfId = addUDFImpl(sourceid, caption, order, def, ul, required, type, visible, mail, formulaLongtext);
		TaskCacheManager.getInstance().invalidateUDFWhenChange();
		return udfId;
	}

	/**
	 * Kind code 2 with the user cache; the last argument, named script here, is the Script id just
	 * as formulaLongtext is in the other two variants.
	 */
	public String createUserUdfImpl( String sessionid, String id, String caption,
			String order, String def, String ul, String required, Integer type,
			String visible, String mail, String script) throws GranException {
		String sourceid = AdapterManager.getInstance().getUDFAdapterManager()
				.getUDFSource(id, 2);
		String udfId = addUDFImpl(sourceid, caption, order, def, ul, required, type, visible, mail, script);
		UserCacheManager.getInstance().invalidateUDFWhenChange(id);
		return udfId;
	}

	/**
	 * Returns the generated key of the new Udf. required, visible and mail are parsed with new
	 * Integer, so null or non-numeric text throws NumberFormatException. That happens after the
	 * transaction opens, so it rolls back and is wrapped in a GranException; order is parsed the
	 * same way after defaulting.
	 */
	private String addUDFImpl(String sourceid, String caption, String order,
			String def, String ul, String required, Integer type, String visible,
			String mail, String script) throws GranException {

		logger.call("addUDFImpl");
		logger.debug("def: " + def);

		// Generated up front; the same value becomes the Udf id and the method's return value.
		String pk = (String) new UUIDHexGenerator().generate(null, null);
		try {

			// Blank input defaults: caption null or "" becomes the localized no-caption text,
			// order null or "" becomes "1", and a null def becomes "", so a new field never stores
			// a null default.
			if (caption == null || caption.equals("")) {
				caption = I18n.getString(null, "UDFManager.java.NO_CAPTION");
			}
			if (order == null || order.equals("")) {
				order = "1";
			}
			if (def == null) {
				def = "";
			}
			// An empty Script id counts as none, so sess.load is never asked for an empty key.
			if(script != null && script.length()==0){
				script = null;
			}

			Session sess = Config.getInstance().getSessionFactory().openSession();
			Transaction tr = sess.beginTransaction();
			try {
				Udf udf = new Udf(pk, caption, new Integer(order), def,
						new Integer(required), type, new Integer(visible),
						new Integer(mail), 
						script != null ? (Script)sess.load(Script.class, script) : null,
						(Udfsource) sess.load(Udfsource.class, sourceid));
				sess.save(udf);
				// Only type 3 gets an initial list entry holding ul; for other types ul is
				// ignored. For example, type 3 with ul "A" saves one Udflist with val "A" pointing
				// at the new Udf.
				if (ul != null) {
					if (type.intValue() == 3) {
						sess.save(new Udflist( (String) new UUIDHexGenerator()
								.generate(null, null), ul, udf));
					}
				}
				tr.commit();
			} catch (Exception ex) {
				tr.rollback();
				throw ex;
			} finally {
				sess.close();
			}
		} catch (GranException e) {
			// GranException is rethrown as is so it is not wrapped twice; any other exception,
			// including the one rethrown after rollback, gets wrapped.
			throw e;
		} catch (Exception e) {
			throw new GranException(e);
		}

		return pk;
	}

	/**
	 * Skips invalidation when deleteUdf returns no task id.
	 */
	public void deleteTaskUdfImpl(String sessionid, String udfid) throws GranException {
		String taskid = deleteUdf(udfid, 1);
		if(taskid!=null){
			TaskCacheManager.getInstance().invalidateUDFWhenChange(taskid);
		}
	}

	public void deleteWorkflowUdfImpl(String sessionid, String udfid) throws GranException {
		deleteUdf(udfid, 5);
		TaskCacheManager.getInstance().invalidateUDFWhenChange();
	}

	public void deleteUserUdfImpl(String sessionid, String udfid) throws GranException {
		String userid = deleteUdf(udfid, 2);
		if(userid!=null){
			UserCacheManager.getInstance().invalidateUDFWhenChange(userid);
		}
	}

	/**
	 * Deletes the Udf and returns the owner id read before the delete: the task id for mode 1, the
	 * user id for mode 2, and null for mode 5 or any other mode. Any failure in loading,
	 * navigating or deleting rolls back and raises CantDeleteUdfException. That exception carries
	 * the caption if the Udf was loaded, otherwise the raw udfid.
	 */
	private String deleteUdf(String udfid, int mode) throws GranException {
		String objectid = null;
		try {
			Session sess = Config.getInstance().getSessionFactory().openSession();
			try {
				Transaction trans = sess.beginTransaction();
				Udf u = null;
				try {
					u = (Udf) sess.load(Udf.class, udfid);
					switch (mode) {
					case 1:
						objectid = u.getUdfsource().getTask().getId();
						break;
					case 2:
						objectid = u.getUdfsource().getUser().getId();
						break;
					case 5:
						objectid = null;
						break;
					}
					sess.delete(u);
					// Flushing inside the try makes delete errors such as constraint violations
					// appear here, where they become CantDeleteUdfException, instead of at commit.
					sess.flush();
				} catch (Exception ex) {
					trans.rollback();
					throw new CantDeleteUdfException(ex, (u != null ? u.getCaption() : udfid));
				}
				trans.commit();
			} finally {
				sess.close();
			}
		} catch (UserException de) {
			// UserException passes through unchanged; anything else, including a failing commit,
			// becomes GranException.
			throw de;
		} catch (Exception e) {
			throw new GranException(e);			
		}
		return objectid;
	}

	/**
	 * Runs in the caller's transaction, so a failure after it keeps the old value, and deletes
	 * only the first Udfval that matches both field and source; further matches stay, and an
	 * empty result does nothing.
	 */
	private void clearUDFValue(Session sess, String udfid, String sourceid)
			throws GranException {
		try {
			try {
				List tmpList = sess
						.createQuery(
								"from uv in class gran.model.Udfval where uv.udf=:udf and uv.udfsource=:udfsource")
						.setString("udf", udfid).setString("udfsource",
								sourceid).setCacheable(true).list();
				if (tmpList.size() > 0) {
					sess.delete(tmpList.get(0));
				}
			} catch (Exception ex) {
				throw new GranException(ex);
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	/**
	 * Looks up the task's Udfsource with kind code 1, writes the value, then invalidates that
	 * task's cached values. Every exception, even a GranException, is wrapped in a new
	 * GranException.
	 */
	public void setTaskUdfValueImpl(String sessionid, String udfid, String source, String value)
	throws GranException {
		try {
			String sourceid = AdapterManager.getInstance().getUDFAdapterManager()
					.getUDFSource(source, 1);
			setUdfValue(sessionid, udfid, sourceid, value);
			TaskCacheManager.getInstance().invalidateUDF(source);
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * Replaces the stored value by clearing the old Udfval and then saving one new row. That row
	 * is saved for a blank value or for types 0 to 5; a non-blank value of any other type leaves
	 * no row at all. The session context supplies the locale and timezone used for parsing.
	 */
	private void setUdfValue(String sessionId, String udfid,
			String sourceid, String value) 
	throws HibernateException, GranException{
		logger.call("setUdfValue");
		SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
		Session sess = Config.getInstance().getSessionFactory().openSession();
		Transaction tr = sess.beginTransaction();
		try {
			Udf u = (Udf)sess.load(Udf.class,udfid);
			// Forces the Udf to load so getType reads real data and a missing udfid fails here,
			// before any value is cleared.
			Hibernate.initialize(u);
			
			clearUDFValue(sess, udfid, sourceid);
			if (value != null && !value.trim().equals("")) {
				int type = u.getType();
				// Types 0 and 5 keep the text exactly as given, without trimming.
				if ((type == 0) || (type == 5)) {
					sess.save(new Udfval((String)new UUIDHexGenerator().generate(null,null), value, null, null, null, (Udf) sess.load(Udf.class,udfid), (Udfsource)sess.load(Udfsource.class,sourceid)));
				}
				// Type 1 parses with the session locale, and NumberFormat.parse stops at the first
				// character it cannot use. So "12abc" stores 12.0, while text with no leading
				// number throws ParseException.
				if (type == 1) {
					Double doubleValue = new Double(NumberFormat
							.getNumberInstance(DateFormatter.toLocale(sc.getLocale()))
							.parse(value).doubleValue());
					sess.save(new Udfval((String)new UUIDHexGenerator().generate(null,null), null, doubleValue, null, null, (Udf) sess.load(Udf.class,udfid), (Udfsource)sess.load(Udfsource.class,sourceid)));
				}
				// Type 4 uses new Double, which ignores locale: "1.5" stores 1.5, but "1,5" throws
				// NumberFormatException and rolls back.
				if (type == 4) {
					sess.save(new Udfval((String)new UUIDHexGenerator().generate(null,null), null, new Double(value), null, null, (Udf) sess.load(Udf.class,udfid), (Udfsource) sess.load(Udfsource.class,sourceid)));
				}
				// Type 2 is parsed into a Timestamp with the session's timezone and locale through
				// DateFormatter.
				if (type == 2) {
					Timestamp timestampValue = new DateFormatter(sc
							.getTimezone(), sc.getLocale()).parse(value);
					sess.save(new Udfval((String)new UUIDHexGenerator().generate(null,null), null, null, timestampValue, null, (Udf) sess.load(Udf.class,udfid), (Udfsource)sess.load(Udfsource.class,sourceid)));
				}
				// Type 3 treats the value as a Udflist id and links to that entry.
				if (type == 3) {
					sess.save(new Udfval((String)new UUIDHexGenerator().generate(null,null), null, null, null, (Udflist)sess.load(Udflist.class,value), (Udf) sess.load(Udf.class,udfid), (Udfsource)sess.load(Udfsource.class,sourceid)));
				}
			} else {
				// Blank or whitespace-only input still stores a row, with every value argument
				// null.
				sess.save(new Udfval((String)new UUIDHexGenerator().generate(null,null), null, null, null, null, (Udf) sess.load(Udf.class,udfid), (Udfsource)sess.load(Udfsource.class,sourceid)));
			}
			tr.commit();
		} catch (Exception ex) {
			tr.rollback();
			throw new GranException(ex);
		} finally {
			sess.close();
		}
	}

	/**
	 * Same as the task variant but with kind code 2, and it invalidates only the user's cached
	 * values, not field definitions.
	 */
	public void setUserUdfValueImpl(String sessionid, String udfid, String source,
			String value) throws GranException {
		try {
			String sourceid = AdapterManager.getInstance().getUDFAdapterManager()
					.getUDFSource(source, 2);
			setUdfValue(sessionid, udfid, sourceid, value);
			UserCacheManager.getInstance().invalidateUDFValue(source);
		} catch (Exception e) {
			throw new GranException(e);
		}
		
	}

	public void updateTaskUdfImpl(String sessionid, String id, String caption,
			String order, String def, String required, String visible,
			String mail, String script) throws GranException {
		String taskid = updateUdf(1, id, caption, order, def, required, visible, mail, script);
		if(taskid!=null){
			TaskCacheManager.getInstance().invalidateUDFWhenChange(taskid);
		}
	}

	public void updateWorkflowUdfImpl(String sessionid, String id, String caption,
			String order, String def, String required, String visible,
			String mail, String script) throws GranException {
		updateUdf(5, id, caption, order, def, required, visible, mail, script);
		TaskCacheManager.getInstance().invalidateUDFWhenChange();
	}

	public void updateUserUdfImpl(String sessionid, String id, String caption,
			String order, String def, String required, String visible,
			String mail, String script) throws GranException {
		
		String userid = updateUdf(2, id, caption, order, def, required, visible, mail, script);
		if(userid!=null){
			UserCacheManager.getInstance().invalidateUDFWhenChange(userid);
		}
	}

	/**
	 * Rewrites an existing Udf and returns the owner id the same way deleteUdf does. There is no
	 * save call: the loaded object is persistent, so Hibernate writes the changes at commit.
	 * Unlike creation, def is trimmed here, and the field's type and source are left as they were.
	 */
	private String updateUdf(int mode, String id, String caption, String order, String def,
			String required, String visible, String mail, String script) throws GranException{
		String objectid = null;
		try {
			if (caption == null || caption.equals("")) {
				caption = I18n.getString(null, "UDFManager.java.NO_CAPTION");
			}
			if (order == null || order.equals("")) {
				order = "1";
			}
			if (def == null) {
				def = "";
			}
			Session sess = Config.getInstance().getSessionFactory().openSession();
			Transaction tr = sess.beginTransaction();
			try {
				Udf udf = (Udf) sess.load(Udf.class, id);
				switch (mode) {
				case 1:
					objectid = udf.getUdfsource().getTask().getId();
					break;
				case 2:
					objectid = udf.getUdfsource().getUser().getId();
					break;
				case 5:
					objectid = null;
					break;
				}
				udf.setCaption(caption);
				udf.setOrder(new Integer(order));
				// A null or empty script id detaches any Script.
				if(script!=null && script.length()>0){
					udf.setScript((Script)sess.load(Script.class, script));
				} else{
					udf.setScript(null);
				}
				udf.setDef(def.trim());
				udf.setRequired(new Integer(required));
				udf.setVisible(new Integer(visible));
				udf.setMail(new Integer(mail));
				tr.commit();
			} catch (Exception ex) {
				tr.rollback();
				throw new GranException(ex);
			} finally {
				sess.close();
			}
		} catch(Exception e) {
			throw new GranException(e);
		}
		return objectid;
	}

	/**
	 * Changes one list entry's value by its id; taskid serves only for cache invalidation and is
	 * not checked against the entry.
	 */
	public void updateTaskUdflistImpl(String sessionid, String taskid, String id,
			String value) throws GranException {
		updateUdflist(id, value);
		TaskCacheManager.getInstance().invalidateUDFWhenChange(taskid);
		
	}

	public void updateUserUdflistImpl(String sessionid, String userid, String id,
			String value) throws GranException {
		updateUdflist(id, value);
		UserCacheManager.getInstance().invalidateUDFWhenChange(userid);
	}

	public void updateWorkflowUdflistImpl(String sessionid, String taskid, String id,
			String value) throws GranException {
		updateUdflist(id, value);
		TaskCacheManager.getInstance().invalidateUDFWhenChange();		
	}

	/**
	 * The loaded entry is persistent, so setVal alone is written at commit.
	 */
	private void updateUdflist(String id, String value) throws GranException {
		try {
			Session sess = Config.getInstance().getSessionFactory().openSession();
			Transaction tr = sess.beginTransaction();
			try {
				Udflist ulist = (Udflist)sess.load(Udflist.class,id);
				ulist.setVal(value);
				tr.commit();
			} catch (Exception ex) {
				tr.rollback();
				throw new GranException(ex);
			} finally {
				sess.close();
			}
		} catch (Exception ex) {
			throw new GranException(ex);
		}
	}

	public void deleteTaskUdflistImpl(String sessionid, String taskid, String udflistId)
			throws GranException {
		deleteUdflist(udflistId);
		TaskCacheManager.getInstance().invalidateUDFWhenChange(taskid);
	}

	public void deleteUserUdflistImpl(String sessionid, String userid, String udflistId)
			throws GranException {
		deleteUdflist(udflistId);
		UserCacheManager.getInstance().invalidateUDFWhenChange(userid);
	}

	public void deleteWorkflowUdflistImpl(String sessionid, String taskid, String udflistId)
			throws GranException {
		deleteUdflist(udflistId);
		TaskCacheManager.getInstance().invalidateUDFWhenChange();
	}

	private void deleteUdflist(String udflistId) throws GranException {
		try {
			Session sess = Config.getInstance().getSessionFactory().openSession();
			try {
				Transaction trans = sess.beginTransaction();
				Udflist u = null;
				try {
					u = (Udflist) sess.load(Udflist.class, udflistId);
					// the list entry being removed must not stay the default value
					if (u.getId().equals(u.getUdf().getDef())) {
						u.getUdf().setDef(null);
					}
					// The parent Udf is updated before the entry is removed, so a cleared default
					// lands in the same transaction; the flush then raises any delete error inside
					// the try.
					sess.update(u.getUdf());
					sess.delete(u);
					sess.flush();
				} catch (Exception ex) {
					trans.rollback();
					throw new CantDeleteUdfException(ex);
				}
				trans.commit();
			} finally {
				sess.close();
			}
		} catch (UserException de) {
			throw de;
		} catch (Exception e) {
			// Only the failure's message is carried into the GranException.
			throw new GranException(e.getMessage());
		}
		
	}

	public void addTaskUdflistImpl(String sessionid, String taskid, String udfid, String val)
			throws GranException {
		addUdflist(udfid, val);
		TaskCacheManager.getInstance().invalidateUDFWhenChange(taskid);
		
	}

	public void addUserUdflistImpl(String sessionid, String userid, String udfid, String val)
			throws GranException {
		addUdflist(udfid, val);
		UserCacheManager.getInstance().invalidateUDFWhenChange(userid);
		
	}

	public void addWorkflowUdflistImpl(String sessionid, String taskid, String udfid,
			String val) throws GranException {
		addUdflist(udfid, val);
		TaskCacheManager.getInstance().invalidateUDFWhenChange();		
	}

	/**
	 * Appends one entry to an existing field without checking its type, so entries can be attached
	 * to fields of any type, and the same value can be added more than once.
	 */
	private void addUdflist(String udfid, String val) throws GranException {
		try {
			Session sess = Config.getInstance().getSessionFactory().openSession();
			Transaction tr = sess.beginTransaction();
			try {
				Udf ud = (Udf)sess.load(Udf.class,udfid);
				sess.save(new Udflist((String)new UUIDHexGenerator().generate(null,null),val,ud));
				tr.commit();
			} catch (Exception ex) {
				tr.rollback();
				throw new GranException(ex);
			} finally {
				sess.close();
			}
		} catch (Exception ex) {
			throw new GranException(ex);
		}
	}
	
}
