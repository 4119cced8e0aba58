/*
 * Stores and reads filters and their related rows through Hibernate: filter definitions, their
 * key/value settings (Fvalue), the current filter per user and task, subscribers, and
 * notifications. Each method opens its own session from the configured session factory and closes
 * it in a finally block. Methods that write do so in a transaction, and most failures are wrapped
 * in GranException. Users and tasks come from UserCacheManager and TaskCacheManager, and new ids
 * from UUIDHexGenerator. Copying a filter, resubscribing and checking parent tasks call back into
 * the secured filter adapter manager (setFValue, createSubscriber, hasNotification), and results
 * reach callers as secured beans built with the caller's SessionContext.
 */
package gran.app.adapter.external.filter;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.SecuredFilterAdapter;
import gran.app.filter.FValue;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.CantDeleteFilterException;
import gran.exception.CantDeleteNotificationException;
import gran.exception.GranException;
import gran.exception.UserException;
import gran.model.CurrentFilter;
import gran.model.Filter;
import gran.model.FilterType;
import gran.model.Fvalue;
import gran.model.Notification;
import gran.model.Report;
import gran.model.Subscriber;
import gran.model.Task;
import gran.model.User;
import gran.secured.SecuredFValueBean;
import gran.secured.SecuredFilterBean;
import gran.secured.SecuredFilterTypeBean;
import gran.tools.Logger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

/**
 * Has no instance fields: every call opens and closes its own Hibernate session, so nothing
 * carries over from one call to the next.
 */
public class BaseSecuredFilterAdapter implements SecuredFilterAdapter
{
	/**
	 * Used only by setFValueImpl, to log the incoming map at debug level.
	 */
	private final static transient Logger logger = new Logger(BaseSecuredFilterAdapter.class);

    /**
     * Needs no setup and always reports success.
     */
    public boolean init()
    {
        return true;
    }

    public String getDescription()
    {
        return "Secured Filter Adapter";
    }

    /**
     * Removes a filter in one transaction after pointing every CurrentFilter and Report that
     * referenced it at filter "1", so no such row is left pointing at the removed filter.
     */
    public void deleteFilterImpl(String sessionId, String id) throws GranException
    {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                Transaction tr = sess.beginTransaction();
                Filter f = null;
                try {
                    // the default filter (id "1") is never deleted; its users and reports fall back to it
                    if(id.equals("1")) {
                        tr.rollback();
                        return;
                    }
                    // Both loads happen in this session, so the reassignments below apply to
                    // persistent objects and are written by the flush together with the delete.
                    f = (Filter) sess.load(Filter.class, id);
                    Filter defaultFilter = (Filter) sess.load(Filter.class, "1");
                    // CurrentFilter rows are matched by the filter's id string; an empty result
                    // just means no user had this filter selected.
                    List cfilters = sess.createQuery("from cfilter in class gran.model.CurrentFilter where cfilter.filter = :filter").setString("filter", id).setCacheable(true).list();
                    for(Iterator it = cfilters.iterator(); it.hasNext();) {
                        CurrentFilter cf = (CurrentFilter) it.next();
                        cf.setFilter(defaultFilter);
                    }
                    List reports = sess.createQuery("from report in class gran.model.Report where report.filter = :filter").setString("filter", id).setCacheable(true).list();
                    for(Iterator it = reports.iterator(); it.hasNext();) {
                        Report rep = (Report) it.next();
                        rep.setFilter(defaultFilter);
                    }
                    // Flushing inside the try makes database failures from the delete or the
                    // reassignments show up here, where they are rolled back and reported as
                    // CantDeleteFilterException, not later at commit.
                    sess.delete(f);
                    sess.flush();
                }
                catch(Exception ex) {
                    tr.rollback();
                    ex.printStackTrace();
                    throw new CantDeleteFilterException(ex, f != null ? f.getName() : id);
                }
                tr.commit();
            }
            finally {
                sess.close();
            }
        }
        catch(UserException de) {
            throw de;
        }
        catch(Exception e) {
            throw new GranException(e.getMessage());
        }
    }

    /**
     * Creates a filter with a new UUID hex id and returns that id. The task and owner are taken
     * from the caches, and the type is loaded by id in this session.
     */
    public String createFilterImpl(String sessionId, String name, String description, Integer priv, String task, String owner, String type, String result)
        throws GranException
    {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction trans = sess.beginTransaction();
            String filterid = null;
            try {
                Filter filter;
                // The id is generated before save so that it can be returned once the transaction
                // has committed.
                filterid = (String) new UUIDHexGenerator().generate(null, null);
                filter = new Filter(filterid, name, description, priv, TaskCacheManager.getInstance().find(task).getTask(), UserCacheManager.getInstance().find(owner).getUser());
                filter.setType((FilterType) sess.load(FilterType.class, type));
                sess.save(filter);
                trans.commit();
            } catch(Exception ex) {
                trans.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
            return filterid;
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Copies a filter's name, description, type and stored values into a new private filter (priv
     * 1) owned by the calling user and attached to currentTaskId, and returns the new id.
     */
    public String copyFilterImpl(String sessionId, String id, String currentTaskId)
        throws GranException
    {
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction trans = sess.beginTransaction();
            String filterid = null;
            FValue fValue = null;
            try {
                Filter filter = (Filter) sess.load(Filter.class, id);
                filterid = (String) new UUIDHexGenerator().generate(null, null);
                String name = filter.getName();
                Task currentTask = (Task) sess.load(Task.class, currentTaskId);
                User u = (User) sess.load(User.class, sc.getUserId());
                // The copy suffix is a space followed by the localized COPY string. A name that
                // already ends with it is kept, so copying a copy does not stack suffixes. With
                // COPY = "copy", "Bugs" becomes "Bugs copy" and "Bugs copy" stays "Bugs copy".
                Filter filterCopy = new Filter(filterid, name.endsWith(" " + gran.app.I18n.getString(sc.getLocale(), "BaseFilterAdapter.java.COPY")) ? name : name + " " + gran.app.I18n.getString(sc.getLocale(), "BaseFilterAdapter.java.COPY"), filter.getDescription(), new Integer(1), currentTask, u);
                filterCopy.setType(filter.getType());
                sess.save(filterCopy);
                // The new filter row is committed before its values are copied, because setFValue
                // works in a session of its own and loads this filter by id there.
                trans.commit();
                // The source filter's values are read with the same session after the commit; the
                // copy holds one put per stored row.
                List fvalues = sess.createQuery("select fvalue from gran.model.Fvalue as fvalue where fvalue.filter = :filter").setString("filter", id).setCacheable(true).list();
                fValue = new FValue();
                for(Iterator it = fvalues.iterator(); it.hasNext();) {
                    Fvalue fvalue = (Fvalue) it.next();
                    fValue.put(fvalue.getKey(), fvalue.getValue());
                }

                // Values are written through the adapter manager, wrapped in a SecuredFValueBean
                // that carries the caller's session context.
                AdapterManager.getInstance().getSecuredFilterAdapterManager().setFValue(sessionId, filterid, new SecuredFValueBean(fValue, sc));
            } catch(Exception ex) {
                trans.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
            return filterid;
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Name and description are always overwritten; the private flag is handled separately below.
     */
    public void updateFilterImpl(String sessionId, String id, String name, String description, Integer privateflag)
        throws GranException
    {
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction trans = sess.beginTransaction();
            try {
                Filter filter = (Filter) sess.load(Filter.class, id);
                filter.setName(name);
                filter.setDescription(description);
                // The flag changes only when the caller's ACL allows the filter's task and the
                // requested value is 0. In getFilterListImpl, 0 is listed for everyone on the
                // task, so a request of 1 or null leaves priv as it was.
                if(sc.allowedByACL(filter.getTask().getId()))
                {
                    if(privateflag != null && privateflag.intValue() == 0)
                        filter.setPriv(privateflag);
                }
                // Flushes the dirty filter before commit so that any write failure is caught here
                // and rolled back.
                sess.flush();
                trans.commit();
            } catch(Exception ex) {
                trans.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Lists the filters the caller may see for a task and for every task in its id chain: each
     * filter with priv 0 on that task, plus those with priv 1 that the caller owns. Results follow
     * the chain order, then the query order within each task.
     */
    public ArrayList getFilterListImpl(String sessionId, String taskid, ArrayList result)
        throws GranException
    {
        try {
            SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
            ArrayList retlist = new ArrayList();
            Session sess = Config.getInstance().getSessionFactory().openSession();
            // The cache lookup happens outside the inner try, so a failure there skips the session
            // block and is wrapped by the outer catch.
            TaskCacheItem tci = TaskCacheManager.getInstance().find(taskid);
            try {
                String userid = sc.getUserId();
                for(Iterator it = tci.getTaskIdChain(null).iterator(); it.hasNext();) {
                    String tmpTaskId = (String) it.next();
                    List tmpList = sess.createQuery("from f in class gran.model.Filter where (f.priv=0 and f.task=:task) or (f.priv=1 and f.owner=:owner and f.task=:task)").setString("owner", userid).setString("task", tmpTaskId).setCacheable(true).list();
                    for(Iterator it2 = tmpList.iterator(); it2.hasNext();) {
                        Filter f = (Filter) it2.next();
                        // The filter, its type and its owner are loaded now, while the session is
                        // open, so SecuredFilterBean can read them after the session is closed.
                        Hibernate.initialize(f);
                        Hibernate.initialize(f.getType());
                        Hibernate.initialize(f.getOwner());
                        retlist.add(new SecuredFilterBean(f, sc));
                    }

                }

            }
            catch(Exception ex) {
                throw new GranException(ex);
            }
            finally {
                sess.close();
            }
            return retlist;
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Builds an FValue from every stored key/value row of the filter. An unknown or empty filter
     * gives an empty FValue, not an error.
     */
    public FValue getFValueImpl(String sessionId, String filter, FValue result)
        throws GranException
    {
        try {
            FValue map = new FValue();
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List fvalues = sess.createQuery("select fvalue from gran.model.Fvalue as fvalue where fvalue.filter = :filter").setString("filter", filter).setCacheable(true).list();
                Iterator it = fvalues.iterator();
                while(it.hasNext()) {
                    Fvalue fv = (Fvalue) it.next();
                    // Loads each row while the session is still open, before its key and value are
                    // read.
                    Hibernate.initialize(fv);
                    map.put(fv.getKey(), fv.getValue());
                }

            } catch(Exception ex) {
                throw new GranException(ex);
            } finally {
                sess.close();
            }
            return map;
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Replaces all stored values of a filter with the given map. The existing rows are deleted,
     * then one new row is inserted per map key, in one transaction.
     */
    public void setFValueImpl(String sessionId, String filter, FValue map)
        throws GranException
    {
        logger.debug("CCCCC");
        logger.debug(map);
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                // Query caching is off, so the delete phase sees the rows as they are in the
                // database and not a cached result.
                List fvalues = sess.createQuery("from gran.model.Fvalue as fvalue where fvalue.filter = :filter").setString("filter", filter).setCacheable(false).list();
                for (Iterator it = fvalues.iterator(); it.hasNext(); ) {
                    Fvalue fv = (Fvalue) it.next();
                    sess.delete(fv);
                    sess.flush();
                }
                for (Iterator i1 = map.keySet().iterator(); i1.hasNext(); ) {
                    String key = (String) i1.next();
                    // Each entry gets its own UUID id. A map {a=1, b=2} yields two Fvalue rows for
                    // this filter, one with key a and one with key b.
                    sess.save(new Fvalue((String) new UUIDHexGenerator().generate(null, null),
                            (Filter) sess.load(Filter.class, filter), key, map.get(key)));
                    sess.flush();
                }
                tr.commit();
            }
            catch(Exception ex) {
                tr.rollback();
                throw new GranException(ex);
            }
            finally {
                sess.close();
            }
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Returns the id of the first subscriber that matches filter, user and task, or null when
     * there is none.
     */
    public String getSubscriberIdImpl(String sessionId, String filter, String userid, String taskid, String result)
        throws GranException
    {
        String subsc = null;
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List list = sess.createQuery("select s.id from s in class gran.model.Subscriber where s.filter = :filter and s.user = :user and s.task = :task").setString("filter", filter).setString("user", userid).setString("task", taskid).setCacheable(true).list();
                if(list.size() > 0)
                    subsc = (String) list.get(0);
            }
            catch(Exception ex) {
                throw new GranException(ex);
            }
            finally {
                sess.close();
            }
            return subsc;
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Resubscribes using an existing subscriber's schedule. It reads that subscriber's user, task,
     * dates and interval, deletes every subscriber for that user and task on the given filter,
     * then creates a new one through the adapter manager.
     */
    public void subscribeImpl(String sessionId, String filter, String subscriberId)
        throws GranException
    {
        String task_id = null;
        String user_id = null;
        Timestamp startAt = null;
        Timestamp stopAt = null;
        Integer interval = null;
        Timestamp nextrun = null;
        // -1 marks an absent date. A null stop date leaves stopMillis at -1, while a set date is
        // converted to milliseconds by getTime.
        long startMillis = -1L;
        long stopMillis = -1L;
        long nextrunMillis = -1L;
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                Subscriber sli = (Subscriber) sess.load(Subscriber.class, subscriberId);
                // Everything needed later is copied out here, because the session is closed before
                // createSubscriber runs.
                user_id = sli.getUser().getId();
                task_id = sli.getTask().getId();
                nextrun = sli.getNextrun();
                startAt = sli.getStartdate();
                stopAt = sli.getStopdate();
                interval = sli.getInterval();
                if(startAt != null)
                    startMillis = startAt.getTime();
                if(stopAt != null)
                    stopMillis = stopAt.getTime();
                if(nextrun != null)
                    nextrunMillis = nextrun.getTime();
                List tmpList = sess.createQuery("from s in class gran.model.Subscriber where s.user = :user and s.filter = :filter and s.task = :task").setString("user", user_id).setString("filter", filter).setString("task", task_id).setCacheable(true).list();
                // The loop deletes each matching row; this also covers duplicate
                // rows for the same user, filter and task.
                for(Iterator it = tmpList.iterator(); it.hasNext();) sess.delete(it.next());
                tr.commit();
            } catch(Exception ex) {
                tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
            // The new subscriber is created after this session has closed, with a freshly
            // generated id and the schedule copied above.
            AdapterManager.getInstance().getSecuredFilterAdapterManager().createSubscriber(sessionId, (String) new UUIDHexGenerator().generate(null, null), user_id, filter, task_id, startMillis, stopMillis, nextrunMillis, interval);
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Deletes all subscribers matching filter, user and task; when none match, the empty
     * transaction simply commits.
     */
    public void unSubscribeImpl(String sessionId, String filter, String userid, String taskid)
        throws GranException
    {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                List tmpList = sess.createQuery("from s in class gran.model.Subscriber where s.filter = :filter and s.user = :user  and s.task = :task").setString("filter", filter).setString("user", userid).setString("task", taskid).setCacheable(true).list();
                for(Iterator it = tmpList.iterator(); it.hasNext();) sess.delete(it.next());
                sess.flush();
                tr.commit();
            } catch(Exception ex) {
                tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * The given id is used only to delete an existing subscriber with that id. The new subscriber
     * always gets a freshly generated id, and that new id is returned, so it differs from the id
     * passed in.
     */
    public String createSubscriberImpl(String sessionId, String id, String user, String filter, String task, Timestamp startDate, Timestamp stopDate, Timestamp nextRun, Integer interval, String result)
        throws GranException
    {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            Subscriber subsc = null;
            try {
                Filter filt = (Filter) sess.load(Filter.class, filter);
                List list = sess.createQuery("from s in class gran.model.Subscriber where s.id=?").setString(0, id).setCacheable(true).list();
                if(list.size() > 0) {
                    sess.delete(list.get(0));
                    // Flushing runs the delete before the new row is inserted in the same
                    // transaction.
                    sess.flush();
                }
                subsc = new Subscriber((String) new UUIDHexGenerator().generate(null, null), UserCacheManager.getInstance().find(user).getUser(), filt, TaskCacheManager.getInstance().find(task).getTask(), startDate, stopDate, nextRun, interval);
                sess.save(subsc);
                tr.commit();
            } catch(Exception ex) {
                ex.printStackTrace();
                tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
            return subsc.getId();
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new GranException(e);
        }
    }

    /**
     * Resolves the caller's current filter for a task. It uses the first CurrentFilter row found
     * and falls back to the registration default filter id when there is no row.
     */
    public String getCurrentFilterIdImpl(String sessionId, String taskid, String userid, String result)
        throws GranException
    {
        try {
            String filterId = null;
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List list = sess.createQuery("select cf.filter from cf in class gran.model.CurrentFilter where cf.task=:task and cf.user=:user").setString("task", taskid).setString("user", userid).setCacheable(true).list();
                if(list.size() > 0) {
                    filterId = ((Filter) list.get(0)).getId();
                    SecuredFilterBean bean = new SecuredFilterBean((Filter) list.get(0), SessionManager.getInstance().getSessionContext(sessionId));
                    // The stored filter is also replaced by the default when the SecuredFilterBean
                    // built for this session reports a null name.
                    if(bean.getName() == null)
                        filterId = AdapterManager.getInstance().getRegistrationAdapterManager().getDefaultFilterId();
                } else {
                    filterId = AdapterManager.getInstance().getRegistrationAdapterManager().getDefaultFilterId();
                }
            }
            catch(Exception ex) {
                throw new GranException(ex);
            }
            finally {
                sess.close();
            }
            return filterId;
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Creates or updates the CurrentFilter row for a task and user, and returns that row's id: the
     * existing id on update, or cfid on insert.
     */
    public String setCurrentFilterImpl(String sessionId, String taskid, String userid, String filterid, String result)
        throws GranException
    {
        try {
            String currentFilterId = null;
            String cfid = (String) new UUIDHexGenerator().generate(null, null);
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                // uniqueResult fails if more than one row matches, and that failure ends in
                // GranException. The lookup is uncached so that it sees the row as it is in the
                // database.
                CurrentFilter cf = (CurrentFilter) sess.createQuery("from cf in class gran.model.CurrentFilter where cf.task=:task and cf.user=:user").setString("task", taskid).setString("user", userid).setCacheable(false).uniqueResult();
                tr.commit();
                tr = sess.beginTransaction();
                // The lookup transaction is committed and a new one is started, so the change
                // below is committed on its own.
                if(cf != null) {
                    cf.setFilter((Filter) sess.load(Filter.class, filterid));
                    sess.flush();
                    currentFilterId = cf.getId();
                } else {
                    cf = new CurrentFilter(cfid, TaskCacheManager.getInstance().find(taskid).getTask(), UserCacheManager.getInstance().find(userid).getUser(), (Filter) sess.load(Filter.class, filterid));
                    sess.save(cf);
                    currentFilterId = cf.getId();
                }
                tr.commit();
            } catch(Exception ex) {
                if(tr != null)
                    tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
            return currentFilterId;
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Reports whether the user has a notification for this filter on any task in taskid's chain
     * except taskid itself. It returns true on the first hit, and false when the chain is null or
     * holds no other task.
     */
    public boolean hasParentNotificationImpl(String sessionId, String filter, String userid, String taskid, boolean result)
        throws GranException
    {
        TaskCacheItem tci = TaskCacheManager.getInstance().find(taskid);
        List chain = tci.getTaskIdChain(null);
        if(chain != null)
            chain.remove(taskid);
        if(chain != null) {
            for(Iterator i = chain.iterator(); i.hasNext();)
                if(AdapterManager.getInstance().getSecuredFilterAdapterManager().hasNotification(sessionId, filter, userid, (String) i.next()))
                    return true;

        }
        return false;
    }

    /**
     * Inserts a new notification row without checking for an existing one. hasNotificationImpl and
     * unsetNotificationImpl both match all rows for the filter, user and task, so repeated rows
     * are seen and removed together.
     */
    public void setNotificationImpl(String sessionId, String filter, String userid, String taskid)
        throws GranException
    {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            Notification notif = null;
            try {
                Filter f = (Filter) sess.load(Filter.class, filter);
                notif = new Notification((String) new UUIDHexGenerator().generate(null, null), UserCacheManager.getInstance().find(userid).getUser(), f, TaskCacheManager.getInstance().find(taskid).getTask());
                sess.save(notif);
                tr.commit();
            } catch(Exception ex) {
                tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Deletes every notification for the filter, user and task.
     */
    public void unsetNotificationImpl(String sessionId, String filter, String userid, String taskid)
        throws GranException
    {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                List tmpList = sess.createQuery("from n in class gran.model.Notification where n.filter = :filter and n.user = :user  and n.task = :task").setString("filter", filter).setString("user", userid).setString("task", taskid).setCacheable(true).list();
                for(Iterator it = tmpList.iterator(); it.hasNext();) sess.delete(it.next());
                tr.commit();
            } catch(Exception ex) {
                tr.rollback();
                // A failure is rolled back and reported as CantDeleteNotificationException; the
                // UserException catch below lets UserException subtypes through unwrapped.
                throw new CantDeleteNotificationException(ex);
            } finally {
                sess.close();
            }
        }
        catch(UserException de) {
            throw de;
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Returns every filter type ordered by name, each wrapped in a SecuredFilterTypeBean that
     * carries the caller's session context.
     */
    public ArrayList getFilterTypeListImpl(String sessionId, ArrayList result)
        throws GranException
    {
        ArrayList list = new ArrayList();
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                ArrayList tmpList = (ArrayList) sess.createQuery("select t from t in class gran.model.FilterType order by t.name").setCacheable(true).list();
                for(Iterator it2 = tmpList.iterator(); it2.hasNext();) {
                    FilterType ftype = (FilterType) it2.next();
                    ftype.getId();
                    list.add(new SecuredFilterTypeBean(ftype, sc));
                }

            }
            catch(Exception ex) {
                throw new GranException(ex);
            }
            finally {
                sess.close();
            }
            return list;
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Returns true when at least one notification matches filter, user and task, and false when
     * none do. The session is closed in the finally block in either case.
     */
    public boolean hasNotificationImpl(String sessionId, String filter, String userid, String taskid, boolean result)
        throws GranException
    {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                try {
                    List list = sess.createQuery("from n in class gran.model.Notification where n.filter = :filter and n.user = :user and n.task = :task").setString("filter", filter).setString("user", userid).setString("task", taskid).setCacheable(true).list();
                    return list.size() > 0;
                }
                catch(Exception ex) {
                    throw new GranException(ex);
                }
            }
            finally {
                sess.close();
            }
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    
}
