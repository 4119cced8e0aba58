/*
 * Loads, creates, updates and deletes report records through Hibernate, and turns a stored report
 * into a runnable GeneralReport. Each public method opens its own session from the Config session
 * factory and closes it in a finally block. Each wraps any failure in GranException, and the
 * methods that write also begin a transaction and roll it back on failure. Report options are kept
 * in one string column: saveReportParams writes it and getReportParams reads it back, so the two
 * must agree on its format. Callers share a single instance through getInstance, and it keeps no
 * state between calls beyond its logger.
 */
package gran.app.report;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.filter.FValue;
import gran.app.report.detailedrep.DetailedReport;
import gran.app.report.distribrep.DistributionReport;
import gran.app.report.listrep.ListReport;
import gran.app.report.moneyrep.MoneyReport;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Filter;
import gran.model.Report;
import gran.model.Rtype;
import gran.secured.SecuredReportBean;
import gran.tools.Logger;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

/**
 * <br><br>Hibernate Report generator
 */
public class ReportGenerator
{
    /**
     * Shared by every caller of the single instance and used for call tracing and assertions.
     */
    private final transient Logger log = new Logger(getClass());

    /**
     * Private so that the only instance is the one held in the static field at the end of the
     * class.
     */
    private ReportGenerator()
    {
    }

    /**
     * The field is declared at the bottom of the class but is set during class initialization, so
     * it is never null by the time this runs.
     */
    public static ReportGenerator getInstance()
    {
        return instance;
    }

    /**
     * Finds the report through the secured find adapter, which checks it against the session id.
     * It then picks the report class by numeric type: 1 list, 2 detailed, 3 distribution, 4 money.
     * Any other type leaves the result null, so callers get null rather than an exception.
     */
    public GeneralReport getReport(String sessionId, String reportId, String taskId, SessionContext sc, Map parameters)
            throws GranException
    {
        GeneralReport genReport = null;

        SecuredReportBean report = AdapterManager.getInstance().getSecuredFindAdapterManager().findReportById(sessionId, reportId);
        switch (report.getRtype())
        {
            case 1: genReport = new ListReport(report, taskId, sessionId, parameters); break;
            case 2: genReport = new DetailedReport(report, taskId, sessionId, parameters); break;
            case 3: genReport = new DistributionReport(report, taskId, sessionId, parameters); break;
            case 4: genReport = new MoneyReport(report, taskId, sessionId, parameters); break;
        }
        return genReport;
    }

    /**
     * Report List
     * @param sessionid - current user's session id 
     * @param taskid - current task id
     * @param userid - current user id
     * @return ArrayList
     * @throws GranException
     */
    public ArrayList reportsList(String sessionid, String taskid, String userid) throws GranException
    {
        try
        {
            log.call("reportsList");
            SessionContext sc = SessionManager.getInstance().getSessionContext(sessionid);
            ArrayList retlist = new ArrayList();

            // Both queries below run once for each id in this task's id chain, so reports attached
            // to any task in the chain are listed.
            TaskCacheItem tci = TaskCacheManager.getInstance().find(taskid);

            Session sess = Config.getInstance().getSessionFactory().openSession();
            try
            {
                //all reports
                for (Iterator it = tci.getTaskIdChain(null).iterator(); it.hasNext();)
                {
                    List tmpList = sess.createQuery(
                            "from r in class " + Report.class.getName() + " where r.priv=0 and r.task=:task").
                            setString("task", (String) it.next()).setCacheable(true).list();
                    for (Iterator it2 = tmpList.iterator(); it2.hasNext();)
                    {
                        Report r = (Report) it2.next();
                        // Forces the report and its filter, owner and type to load while the
                        // session is open, so the beans can still read them after sess.close
                        // below.
                        Hibernate.initialize(r);
                        Hibernate.initialize(r.getFilter());
                        Hibernate.initialize(r.getOwner());
                        Hibernate.initialize(r.getRtype());
                        retlist.add(new SecuredReportBean(r, sc));
                    }
                }
                //current user`s reports
                for (Iterator it = tci.getTaskIdChain(null).iterator(); it.hasNext();)
                {
                    List tmpList = sess.createQuery(
                            "from r in class " + Report.class.getName() + " where r.priv=1 and r.owner=:owner and r.task=:task").
                            setString("owner", userid).setString("task", (String) it.next()).setCacheable(true).list();
                    for (Iterator it2 = tmpList.iterator(); it2.hasNext();)
                    {
                        Report r = (Report) it2.next();
                        Hibernate.initialize(r);
                        Hibernate.initialize(r.getFilter());
                        Hibernate.initialize(r.getOwner());
                        Hibernate.initialize(r.getRtype());
                        SecuredReportBean sb = new SecuredReportBean(r, sc);
                        // Skips a bean already in the list; this relies on SecuredReportBean's
                        // equality.
                        if (!retlist.contains(sb))
                        {
                            retlist.add(sb);
                        }
                    }
                }
            }
			catch (Exception ex)
			{
                // The inner catch wraps query failures; the outer catch also covers looking up the
                // session context and opening the session.
                throw new GranException(ex);
			}
            finally
            {
                sess.close();
            }
            return retlist;
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }

    /**
     * Creating report with specified parameters
     * @param name - report name to be created
     * @param rtype - report type
     * @param priv - report privacy (0 - public or 1 - private)
     * @param filter - report filter
     * @param task - report task
     * @param owner - report owner
     * @throws gran.exception.GranException
     * @return Report id
     */
    public String createReport(String name, String rtype, Integer priv, String filter, String task, String owner)
            throws GranException
    {
        log.call("createReport called. name=" + name + " type=" + rtype + " priv=" + priv + " filter=" + filter +
                " task= " + task + " owner=" + owner);
        try
        {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction trans = sess.beginTransaction();
            String reportid = null;
            try
            {
                // The primary key is a new hexadecimal UUID made here, not by the database, so the
                // id is known before save.
                reportid = (String) new UUIDHexGenerator().generate(null, null);
                // Type and filter are fetched by id with sess.load, while task and owner come from
                // the task and user caches; any exception before commit rolls the transaction
                // back.
                Report report = new Report(reportid, name, priv,
                        (Rtype) sess.load(Rtype.class, rtype),
                        (Filter) sess.load(Filter.class, filter),
                        TaskCacheManager.getInstance().find(task).getTask(),
                        UserCacheManager.getInstance().find(owner).getUser());
                sess.save(report);
                trans.commit();
            }
            catch (Exception ex)
            {
                trans.rollback();
                throw new GranException(ex);
            }
            finally
            {
                sess.close();
            }
            // Reached only after commit succeeds; on any failure the method throws instead of
            // returning an id.
            return reportid;
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }

    /**
     * Updating information in the data base after modifying report
     * @param priv - report privacy (0 - public or 1 - private)
     * @param name - report name
     * @param rtype - report type
     * @param filter - report filter
     * @throws gran.exception.GranException
     */
    public void updateReport(String id, String name, Integer priv, String rtype, String filter)
            throws GranException
    {
        log.call("updateReport. name=" + name + " type=" + rtype + " priv=" + priv + " filter=" + filter);
        try
        {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction trans = sess.beginTransaction();
            try
            {
                // The loaded report is persistent, so the setters change it in the session and the
                // flush writes those changes before commit. An unknown id raises an exception and
                // rolls back.
                Report report = (Report) sess.load(Report.class, id);
                report.setName(name);
                report.setRtype((Rtype) sess.load(Rtype.class, rtype));
                report.setPriv(priv);
                report.setFilter((Filter) sess.load(Filter.class, filter));
                sess.flush();
                trans.commit();
            }
            catch (Exception ex)
            {
                trans.rollback();
                throw new GranException(ex);
            }
            finally
            {
                sess.close();
            }
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }

    /**
     * save report params 
     * @param params
     * @throws gran.exception.GranException
     */
    public void saveReportParams(String id, Map params) throws GranException
    {
        log.call("saveReportParams");
        log.assertVal(params != null, "params is null");
        log.assertVal(id != null, "id is null");
        try
        {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction trans = sess.beginTransaction();
            try
            {
                Report report = (Report) sess.load(Report.class, id);
                // Builds "key=value;" pairs with each value URL-encoded as UTF-8 and each key left
                // as is; for example {xfield=a b} becomes "xfield=a+b;". Keys must not contain '='
                // or ';' because getReportParams splits on those characters.
                String prms = "";
                for (Iterator it = params.keySet().iterator(); it.hasNext();)
                {
                    String k = (String) it.next();
                    log.assertVal(k != null, "k is null");
                    log.assertVal(params.get(k) != null, "value is null");
                    // Entries with a null key or value are left out, after the assertions above
                    // have logged them.
                    if (k != null && params != null && params.get(k) != null)
                        prms = prms + k + "=" + URLEncoder.encode(params.get(k).toString(), "UTF-8") + ";";
                }
                // Replaces any earlier stored options; an empty map stores the empty string.
                report.setParams(prms);
                sess.flush();
                trans.commit();
            }
            catch (Exception ex)
            {
                trans.rollback();
                throw new GranException(ex);
            }
            finally
            {
                sess.close();
            }
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }

    /**
     * get report params
     * @param id
     * @throws gran.exception.GranException
     */
    public Map getReportParams(String id) throws GranException
    {
        log.call("getReportParams");
        HashMap params = new HashMap();
        try
        {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try
            {
                Report report = (Report) sess.load(Report.class, id);
                // A null column gives an empty map. Otherwise each ';'-separated token is split at
                // its first '=' and the rest is URL-decoded, so "xfield=a+b" yields xfield -> "a
                // b".
                if (report.getParams() != null)
                {
                    StringTokenizer st = new StringTokenizer(report.getParams(), ";");
                    while (st.hasMoreTokens())
                    {
                        String token = st.nextToken();
                        params.put(token.substring(0, token.indexOf("=")), URLDecoder.decode(token.substring(token.indexOf("=") + 1), "UTF-8"));
                    }
                }
                // Returning inside the try still runs the finally block that closes the session.
                return params;
            }
            catch (Exception ex)
            {
                throw new GranException(ex);
            }
            finally
            {
                sess.close();
            }
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }

    /**
     * Delete reports
     * @param ids - array of report id`s to be deleted
     * @throws gran.exception.GranException
     */
    public void deleteReports(String[] ids) throws GranException
    {
        log.call("deleteReports");
        // A null array does nothing; an empty array commits an empty transaction.
        if (ids == null)
        {
            return;
        }

        try
        {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try
            {
                // All deletions share one transaction, so a failure on any id rolls back the whole
                // batch and no report is removed.
                Transaction tr = sess.beginTransaction();
                for (int i = 0; i < ids.length; i++)
                {
                	Report r = null;
                    try
                    {
                        r = (Report) sess.load(Report.class, ids[i]);
                        sess.delete(r);
                        // Flushing after each delete makes a failure show up at the report that
                        // caused it, so the message can name that report.
                        sess.flush();
                    }
                    catch (Exception ex)
                    {
                        tr.rollback();
                        // r stays null when the load itself threw, which leaves the name in the
                        // message empty.
                        throw new GranException("Report " + (r != null ? r.getName() : "") + " could not be deleted");
                    }
                }
                tr.commit();
            }
            finally
            {
                sess.close();
            }
        }
        catch (Exception e)
        {
            // Only the message is kept, so callers see text such as "Report X could not be
            // deleted" rather than a nested cause.
            throw new GranException(e.getMessage());
        }
    }

    /**
     * Getting all report types        
     * @throws gran.exception.GranException
     * @return map of report type ids to names
     */
    public HashMap getRtypeMap() throws GranException
    {
        log.call("getRtypeMap");
        // Maps each report type's id to its name, filled from one cacheable query over all Rtype
        // rows.
        HashMap rtypes = new HashMap();
        try
        {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try
            {
                for (Iterator it = sess.createQuery("from rt in class " + Rtype.class.getName()).setCacheable(true).
                        list().iterator(); it.hasNext();)
                {
                    Rtype r = (Rtype) it.next();
                    rtypes.put(r.getId(), r.getName());
                }
            }
            catch (Exception ex)
            {
                throw new GranException(ex);
            }
            finally
            {
                sess.close();
            }
            return rtypes;
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }

    /**
     * Collects the key/value pairs of the filter attached to the given report by joining filter
     * values with the report on its filter; an unknown report id gives an empty FValue.
     */
    public FValue getFValue(String reportId) throws GranException
    {
        log.call("getFValue");
        try
        {
            FValue map = new FValue();
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try
            {
                List fvalues = sess.
                        createQuery("select fvalue.key, fvalue.value from gran.model.Fvalue" +
                                " as fvalue, " + Report.class.getName() + " as report " +
                                "where fvalue.filter = report.filter and report.id = :report").
                        setString("report", reportId).setCacheable(true).list();

                for (Iterator it = fvalues.iterator(); it.hasNext();)
                {
                    Object[] o = (Object[]) it.next();
                    // Each row is a two-element array holding the key and then the value, in the
                    // order the query selects them.
                    map.put(o[0], o[1]);
                }
            }
            catch (Exception ex)
            {
                throw new GranException(ex);
            }
            finally
            {
                sess.close();
            }
            return map;
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }

    /**
     * Created eagerly at class initialization; this is the instance getInstance returns.
     */
    private static ReportGenerator instance = new ReportGenerator();
    }
