/*
 * Stores, copies, changes, deletes and lists scripts through Hibernate sessions. Each formula is
 * kept as its own longtext, made through the longtext adapter manager before the script row is
 * written and removed once no script points at it. Copying reuses the create path: copyScriptImpl
 * reads the source formula text, builds a new name and calls createScriptImpl. Each write opens
 * its own session and transaction, flushes, commits, and rolls back on failure. Longtext removal
 * and cache invalidation run only after the session is closed, and the list methods ignore the
 * result passed in by earlier adapters.
 */
package gran.app.adapter.external.script;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.SecuredScriptAdapter;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.AccessDeniedException;
import gran.exception.GranException;
import gran.model.Longtext;
import gran.model.Script;
import gran.model.Udf;
import gran.model.Udfsource;
import gran.model.User;
import gran.secured.SecuredScriptBean;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

/**
 * Default script adapter: stores scripts through Hibernate, the formula text as a longtext.
 * A script belongs to the user who created or copied it. SecuredScriptAdapterManager checks the
 * action rights and, for changes, the ownership; this adapter adds only that a copied script must
 * be on sight of the session.
 */
public class BaseSecuredScriptAdapter implements SecuredScriptAdapter {

    private static transient Logger log = new Logger("gran.app.adapter.external.script.BaseSecuredScriptAdapter");

    public boolean init() {
        return true;
    }

    public String getDescription() {
        return "Base Secured Script Adapter";
    }

    /**
     * Stores a text as a longtext.
     * @return the longtext id, or null for a null text
     */
    private String storeText(String text) throws GranException {
        return text == null ? null : AdapterManager.getInstance().getLongtextAdapterManager().createLongtext(text);
    }

    /**
     * Creates a script owned by the session user.
     */
    public String createScriptImpl(String sessionId, String name, String description, String type, String formula, String result) throws GranException {
        log.call("createScriptImpl");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        // The id is made here rather than on save, so it is known before the transaction and can
        // be returned once the commit succeeds.
        String scriptId = (String) new UUIDHexGenerator().generate(null, null);
        // The formula longtext is created outside the Hibernate transaction because the script row
        // needs its id; if this call fails, nothing has been opened yet and there is nothing to
        // undo.
        String formulaId = storeText(formula);
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                // The owner always comes from the session's user, never from a parameter; load
                // gives a reference by id, used only to set the owner column.
                User owner = (User) sess.load(User.class, sc.getUserId());
                Longtext text = formulaId != null ? (Longtext) sess.load(Longtext.class, formulaId) : null;
                sess.save(new Script(scriptId, name, description, type, text, owner));
                sess.flush();
                tr.commit();
            } catch (Exception ex) {
                tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            // the script was not stored, so neither is its formula
            if (formulaId != null)
                AdapterManager.getInstance().getLongtextAdapterManager().removeLongtext(formulaId);
            // A GranException from the inner catch is rethrown as it is, so it is not wrapped a
            // second time.
            if (e instanceof GranException)
                throw (GranException) e;
            throw new GranException(e);
        }
        return scriptId;
    }

    /**
     * Copies a script the session can see into a new script of the session user. The name gets
     * the localized "copy" suffix unless it already ends with it; the formula is copied too.
     */
    public String copyScriptImpl(String sessionId, String scriptId) throws GranException {
        log.call("copyScriptImpl");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        Script source = AdapterManager.getInstance().getFindAdapterManager().findScriptById(scriptId);
        if (source == null)
            throw new GranException("Unknown script " + scriptId);
        // A script with no owner can be copied by any session that reaches this method; an owned
        // one needs its owner on sight.
        if (source.getOwner() != null && !sc.userOnSight(source.getOwner().getId()))
            throw new AccessDeniedException(this.getClass(), "copyScriptImpl", sc);

        String suffix = " " + I18n.getString(sc.getLocale(), "BasePrstatusAdapter.java.COPY");
        // If the source name is "Report" and the suffix is " X", the copy is named "Report X".
        // Copying "Report X" again gives "Report X" and not "Report X X". A null name gives the
        // suffix alone, without its leading space.
        String name = source.getName() == null ? suffix.trim() : (source.getName().endsWith(suffix) ? source.getName() : source.getName() + suffix);
        String formula = source.getFormula() != null
                ? AdapterManager.getInstance().getLongtextAdapterManager().getLongtext(source.getFormula().getId()) : null;
        // createScriptImpl stores the copied text as a new longtext, so a copy and its source
        // never share a formula, and deleting one leaves the other's text in place.
        return createScriptImpl(sessionId, name, source.getDescription(), source.getType(), formula, null);
    }

    /**
     * Changes name and description of a script.
     */
    public void updateScriptImpl(String sessionId, String scriptId, String name, String description) throws GranException {
        log.call("updateScriptImpl");
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                // The changes are written by Hibernate's dirty checking at flush, so no save or
                // update call is needed on the loaded script.
                Script s = (Script) sess.load(Script.class, scriptId);
                s.setName(name);
                s.setDescription(description);
                sess.flush();
                tr.commit();
            } catch (Exception ex) {
                tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Replaces the formula of a script; the old formula text is removed afterwards.
     */
    public void updateScriptFormulaImpl(String sessionId, String scriptId, String formula) throws GranException {
        log.call("updateScriptFormulaImpl");
        // The new text is stored before the script is touched. If the transaction fails, the catch
        // below removes that new text, and the script keeps its old formula.
        String formulaId = storeText(formula);
        String oldFormulaId = null;
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                Script s = (Script) sess.load(Script.class, scriptId);
                // The old id must be read before setFormula replaces the reference, or there would
                // be nothing left to clean up after the commit.
                if (s.getFormula() != null)
                    oldFormulaId = s.getFormula().getId();
                s.setFormula((Longtext) sess.load(Longtext.class, formulaId));
                sess.flush();
                tr.commit();
            } catch (Exception ex) {
                tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            AdapterManager.getInstance().getLongtextAdapterManager().removeLongtext(formulaId);
            if (e instanceof GranException)
                throw (GranException) e;
            throw new GranException(e);
        }
        // The old text is removed only after a successful commit, so a failed update never leaves
        // the script pointing at a removed longtext.
        if (oldFormulaId != null)
            AdapterManager.getInstance().getLongtextAdapterManager().removeLongtext(oldFormulaId);
    }

    /**
     * Deletes a script and its formula text. The fields that used the script lose it, and
     * their owners' cached field definitions are invalidated.
     */
    public void deleteScriptImpl(String sessionId, String scriptId) throws GranException {
        log.call("deleteScriptImpl");
        String formulaId = null;
        ArrayList sources = new ArrayList();
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                Script s = (Script) sess.load(Script.class, scriptId);
                if (s.getFormula() != null)
                    formulaId = s.getFormula().getId();
                // Every field that uses the script is detached first, so no field still points at
                // it when the script row is deleted.
                List udfs = sess.createQuery("from u in class gran.model.Udf where u.script = :script")
                        .setString("script", scriptId).list();
                for (Iterator it = udfs.iterator(); it.hasNext();) {
                    Udf u = (Udf) it.next();
                    u.setScript(null);
                    // The field sources are collected here and used after the commit, when the
                    // cached field definitions can be invalidated without holding the session.
                    sources.add(u.getUdfsource());
                }
                // This flush writes the cleared field references before the script row is deleted,
                // so the delete does not run while fields still point at it.
                sess.flush();
                sess.delete(s);
                sess.flush();
                tr.commit();
            } catch (Exception ex) {
                tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
        // A source tied to a task invalidates that task's cache, and one tied to a user
        // invalidates that user's cache. A source with neither falls back to the task cache call
        // with no argument. Null sources are skipped.
        for (Iterator it = sources.iterator(); it.hasNext();) {
            Udfsource src = (Udfsource) it.next();
            if (src == null)
                continue;
            if (src.getTask() != null)
                TaskCacheManager.getInstance().invalidateUDFWhenChange(src.getTask().getId());
            else if (src.getUser() != null)
                UserCacheManager.getInstance().invalidateUDFWhenChange(src.getUser().getId());
            else
                TaskCacheManager.getInstance().invalidateUDFWhenChange();
        }
        // The formula text is removed last, after the script row that pointed at it has been
        // deleted and committed.
        if (formulaId != null)
            AdapterManager.getInstance().getLongtextAdapterManager().removeLongtext(formulaId);
    }

    /**
     * Lists the scripts (SecuredScriptBean) of a user and of his managers up to the root, each
     * once, by name within each owner. The user must be on sight of the session.
     */
    public ArrayList getAvailableScriptListImpl(String sessionId, String userId, ArrayList result) throws GranException {
        log.call("getAvailableScriptListImpl");
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        // The visibility check comes before any session is opened, so a denied call touches no
        // data.
        if (!sc.userOnSight(userId))
            throw new AccessDeniedException(this.getClass(), "getAvailableScriptListImpl", sc);
        ArrayList list = new ArrayList();
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                // Each id in the chain gets its own query, so the list is grouped by owner in
                // chain order and sorted by name within each owner. The contains check relies on
                // SecuredScriptBean equality to add a script only once.
                Iterator it = AdapterManager.getInstance().getUserAdapterManager().getUserIdChain(null, userId).iterator();
                while (it.hasNext()) {
                    List scripts = sess.createQuery("from s in class gran.model.Script where s.owner = ? order by s.name")
                            .setString(0, (String) it.next()).setCacheable(true).list();
                    for (Iterator it2 = scripts.iterator(); it2.hasNext();) {
                        SecuredScriptBean bean = new SecuredScriptBean((Script) it2.next(), sc);
                        if (!list.contains(bean))
                            list.add(bean);
                    }
                }
            } catch (Exception ex) {
                throw new GranException(ex);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
        // A fresh list is returned, so anything that earlier adapters put in result is dropped.
        return list;
    }

    /**
     * Lists the script types (String) in use, in alphabetical order.
     */
    public ArrayList getScriptTypeListImpl(String sessionId, ArrayList result) throws GranException {
        log.call("getScriptTypeListImpl");
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                // The distinct select with a not-null filter returns each type once and leaves out
                // scripts without a type; the cacheable flag lets Hibernate reuse the query
                // result.
                return new ArrayList(sess.createQuery("select distinct s.type from s in class gran.model.Script where s.type is not null order by s.type")
                        .setCacheable(true).list());
            } catch (Exception ex) {
                throw new GranException(ex);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }
}
