/*
 * Stores and reads email types with Hibernate. Each method opens its own session and closes it in
 * a finally block, and write methods roll back their transaction when the work inside fails. A
 * template body is not kept on the EmailType itself but in a separate Longtext record, reached
 * through the longtext adapter manager, so copying a type or setting its template always creates a
 * new Longtext and points the type at it. The result argument passed in by the manager is ignored
 * by every method that takes one; each builds its own value.
 */
package gran.app.adapter.external.emailtype;

import freemarker.template.Configuration;
import freemarker.template.Template;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.SecuredEmailTypeAdapter;
import gran.app.filter.FValue;
import gran.app.filter.TaskList;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.MprstatusCacheManager;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.CantDeleteEmailTypeException;
import gran.exception.GranException;
import gran.exception.UserException;
import gran.model.ContentType;
import gran.model.EmailType;
import gran.model.Longtext;
import gran.model.User;
import gran.secured.SecuredContentTypeBean;
import gran.secured.SecuredEmailTypeBean;
import gran.secured.SecuredTaskBean;
import gran.tools.BaseWrapper;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

public class BaseSecuredEmailTypeAdapter implements SecuredEmailTypeAdapter {

    /**
     * Needs no setup, so it always reports success.
     */
    public boolean init() {
        return true;
    }

    public String getDescription() {
        return "Secured EmailType Kernel Adapter";
    }

    /**
     * Returns the id of a new type owned by the calling user, with the same content type and its
     * own Longtext copy of the source template, so a later edit to either template leaves the
     * other unchanged.
     */
    public String copyEmailTypeImpl(String sessionId, String id) throws GranException {
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);

        // The id is made before the session opens so it can still be returned after the session is
        // closed.
        String emailtypeid = (String) new UUIDHexGenerator().generate(null, null);

        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                EmailType emailtype = (EmailType)sess.load(EmailType.class, id);
                String name = emailtype.getName();
                User u = (User)sess.load(User.class, sc.getUserId());
                // The copy suffix is added only when the name does not already end with a space
                // and that suffix; copying a type already named "Alerts" plus the suffix keeps
                // that name instead of doubling the suffix.
                EmailType emailtypeCopy = new EmailType(
                        emailtypeid, 
                        name.endsWith(" "+I18n.getString(sc.getLocale(),"BasePrstatusAdapter.java.COPY")) ? name : name+" "+I18n.getString(sc.getLocale(),"BasePrstatusAdapter.java.COPY"),
                        u
                );
                emailtypeCopy.setType(emailtype.getType());

                // A source without a template copies as an empty string, so the copy still gets a
                // Longtext record of its own.
                String tmpl = "";
                if (emailtype.getTemplate() != null)
                    tmpl = AdapterManager.getInstance().getLongtextAdapterManager().getLongtext(
                            emailtype.getTemplate().getId());

                // createLongtext returns the new record's id, which is loaded into this session so
                // the reference belongs to it.
                String newLongtext = AdapterManager.getInstance().getLongtextAdapterManager().createLongtext(tmpl);

                emailtypeCopy.setTemplate(
                        (Longtext)sess.load(Longtext.class, newLongtext)
                );

                sess.save(emailtypeCopy);

                tr.commit();
            } catch(Exception e) {
                tr.rollback();
                throw new GranException(e);
            } finally {
                sess.close();
            }

            // The cache is cleared only after the commit and close succeed; a failed copy throws
            // before reaching here.
            MprstatusCacheManager.getInstance().invalidate();

            return emailtypeid;
        } catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Creates a type with no template, owned by the session's user; type is a content type id
     * resolved through the find adapter manager. Returns the generated id.
     */
    public String createEmailTypeImpl(String sessionId, String name, String type, String result) throws GranException {
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);

        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();

            String emailtypeid = null;
            User user = null;

            try {
                emailtypeid = (String) new UUIDHexGenerator().generate(null, null);
                user = (User)sess.load(User.class, sc.getUserId());

                EmailType et = new EmailType(emailtypeid, name, user);
                et.setType( AdapterManager.getInstance().getFindAdapterManager().findContentTypeById(type) );

                sess.save(et);

                tr.commit();
            } catch(Exception ex) {
                tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }

            // As in the copy method, the cache is cleared only once the new row is committed.
            MprstatusCacheManager.getInstance().invalidate();

            return emailtypeid;
        } catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * No cache is invalidated here, unlike create, copy and update.
     */
    public void deleteEmailTypeImpl(String sessionId, String id) throws GranException {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                Transaction tr = sess.beginTransaction();
                EmailType emailtype = (EmailType)sess.load(EmailType.class, id);
                try {
                    sess.delete(emailtype);
                    // Flushing here forces the delete to hit the database inside this try block,
                    // so a refusal surfaces now and is reported with the type's name rather than
                    // failing later at commit.
                    sess.flush();
                } catch(Exception ex) {
                    tr.rollback();
                    throw new CantDeleteEmailTypeException(ex, emailtype.getName());
                }
                tr.commit();
            } finally {
                sess.close();
            }
        } catch(UserException de) {
            // UserException instances are rethrown as they are so the caller keeps their type; any
            // other failure becomes a GranException that carries only the original message.
            throw de;
        } catch(Exception e) {
            throw new GranException(e.getMessage());
        }
    }

    /**
     * Walks the ids from getUserIdChain for the given user and, for each, adds that user's types
     * sorted by name. The result is grouped in chain order, and a bean already in the list (by
     * equals) is not added twice.
     */
    public ArrayList getAvailableEmailTypeListImpl(String sessionId, String user, ArrayList result) throws GranException {
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        ArrayList list = new ArrayList();

        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                Iterator it = AdapterManager.getInstance().getUserAdapterManager().
                        getUserIdChain(null, user).iterator();
                while(it.hasNext()) {
                    ArrayList tmpList = (ArrayList)
                            sess.createQuery("select t from t in class gran.model.EmailType, u in class gran.model.User where t.user=? and u.id = t.user order by t.name")
                            .setString(0, (String)it.next())
                            .setCacheable(true).list();
                    Iterator it2 = tmpList.iterator();
                    while(it2.hasNext()) {
                        EmailType etype = (EmailType)it2.next();
                        // The type and its content type are loaded now, while the session is open,
                        // because the beans are used after it closes.
                        Hibernate.initialize(etype);
                        Hibernate.initialize(etype.getType());
                        SecuredEmailTypeBean bean = new SecuredEmailTypeBean(etype, sc);
                        if (!list.contains(bean)) list.add(bean);
                    }
                }
            } catch(Exception ex) {
                throw new GranException(ex);
            } finally {
                sess.close();
            }
            return list;
        } catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Returns every content type sorted by name, each wrapped in a secured bean for the session.
     */
    public ArrayList getContentTypeListImpl(String sessionId, ArrayList result) throws GranException {
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        ArrayList list = new ArrayList();

        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List tmpList =
                        sess.createQuery("select t from t in class gran.model.ContentType order by t.name")
                        .setCacheable(true).list();
                Iterator it2 = tmpList.iterator();
                while(it2.hasNext()) {
                    ContentType ctype = (ContentType)it2.next();
                    Hibernate.initialize(ctype);
                    list.add(new SecuredContentTypeBean(ctype, sc));
                }
            } catch(Exception ex) {
                throw new GranException(ex);
            } finally {
                sess.close();
            }
            return list;
        } catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Never returns null: a type without a template, or a lookup that yields null, gives an empty
     * string.
     */
    public String getTemplateImpl(String sessionId, String etype_id, String result) throws GranException {
        try {
            String tmpl=null;
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                EmailType etype = (EmailType)sess.load(EmailType.class, etype_id);
                if (etype.getTemplate() != null)
                    tmpl = AdapterManager.getInstance().getLongtextAdapterManager().getLongtext(
                        etype.getTemplate().getId());
                if (tmpl == null) tmpl = "";
            } catch (Exception ex) {
                throw new GranException(ex);
            } finally {
                sess.close();
            }
            return tmpl;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Null text does nothing. Before anything is stored, the decoded text is parsed and rendered
     * with FreeMarker, so a parse or render error throws before the database is touched. The
     * stored value is the text as passed in, not the decoded form.
     */
    public void setTemplateImpl(String sessionId, String etype_id, String text) throws GranException {
        if (text==null) return;
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);

        Configuration cfg = Configuration.getDefaultConfiguration();
        // render the template once against task "1" to make sure it is valid
        try {
            StringWriter out = new StringWriter();

            Template temp = new Template(etype_id, new StringReader(BaseWrapper.decodeString(text)));

            SecuredTaskBean task = new SecuredTaskBean(
                    TaskCacheManager.getInstance().find("1"), sc
            );
            // Builds the same kind of data map the notify adapter manager produces for a real
            // notification: the filter values fetched with id "1" select the task list under task
            // "1".
            FValue fv = AdapterManager.getInstance().getSecuredFilterAdapterManager().getFValue(sessionId, "1").getFValue();
            TaskList tli = new TaskList(task);
            ArrayList items = tli.getTaskList(sessionId, fv, true);

            Map data = AdapterManager.getInstance().getFilterNotifyAdapterManager().getDataMap(sessionId, task, "", "1", items);
            temp.process(data, out);

            out.flush();
        } catch (Exception e) {
            throw new GranException(e);
        }
        cfg.clearTemplateCache();

        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                // The old Longtext id is kept so that record can be removed once the type points
                // at the new one. The type therefore never refers to a removed record.
                EmailType etype = (EmailType)sess.load(EmailType.class, etype_id);
                String oldLongtext = null;
                if (etype.getTemplate() != null) oldLongtext = etype.getTemplate().getId();
                String newLongtext = AdapterManager.getInstance().getLongtextAdapterManager().createLongtext(text);
                etype.setTemplate((Longtext)sess.load(Longtext.class, newLongtext));
                tr.commit();
                if (oldLongtext != null)
                    AdapterManager.getInstance().getLongtextAdapterManager().removeLongtext(oldLongtext);
                tr.commit();
            } catch(Exception ex) {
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
     * Sets the name and the content type (resolved from its id). The type is a loaded persistent
     * object, so the changes are written at commit without an explicit save.
     */
    public void updateEmailTypeImpl(String sessionId, String etypeid, String name, String type) throws GranException {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                EmailType etype = (EmailType)
                        sess.load(EmailType.class, etypeid);
                etype.setName(name);
                etype.setType( AdapterManager.getInstance().getFindAdapterManager().findContentTypeById(type) );
                tr.commit();
            } catch(Exception ex) {
                tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
            // The user cache is cleared only after the update has committed.
            UserCacheManager.getInstance().invalidate();
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

}
