/*
 * Builds the list report as one record per filtered subtask. getReportParameters gives the report
 * titles and the column captions named in TITLES. getDatasource formats each task's eleven fields
 * in the order of KEYS and wraps the records in a HibernateQueryResultDataSource. getReportFile
 * opens the compiled design. The constructor stores its arguments in the inherited fields that
 * these helpers read.
 */
package gran.app.report.listrep;

import dori.jasper.engine.JRDataSource;

import gran.app.report.AbstractReport;
import gran.app.report.GeneralReport;
import gran.app.report.HibernateQueryResultDataSource;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.exception.GranException;
import gran.secured.SecuredReportBean;
import gran.secured.SecuredTaskBean;
import gran.tools.BaseWrapper;
import gran.tools.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * List report (type 1): the subtasks of the task that pass the report's filter, one line each.
 */
public class ListReport extends AbstractReport implements GeneralReport
{
    private static transient Logger log = new Logger("gran.app.report.listrep.ListReport");

    /** the field names of the design, in column order */
    private static final String[] KEYS = {"number", "name", "status", "resolution", "priority", "submitter",
            "handler", "submitdate", "deadline", "budget", "abudget"};
    /** the caption keys (TaskListViewHTML.java.*) of the columns, in the same order */
    private static final String[] TITLES = {"TASKNUMBER", "NAME", "STATUS", "RESOLUTION", "PRIORITY", "SUBMITTER",
            "HANDLER", "SUBMIT_DATE", "DEADLINE", "BUDGET", "ABUDGET"};

    /**
     * The task whose subtasks are listed, passed to getTaskList.
     */
    private String taskId;

    /**
     * Only stores its arguments, so a report can be built without any lookups and fails only later
     * if the session is unknown.
     */
    public ListReport(SecuredReportBean report, String taskId, String session, Map initParameters)
    {
        this.report = report;
        this.taskId = taskId;
        this.session = session;
        this.initParameters = initParameters;
    }

    public Map getReportParameters(ServletContext servletContext) throws GranException
    {
        log.call("getReportParameters");
        // TITLES lists one caption key per column, in the same order as KEYS.
        return getTableParameters(TITLES);
    }

    public JRDataSource getDatasource() throws GranException
    {
        log.call("getDatasource");
        try
        {
            SessionContext sc = SessionManager.getInstance().getSessionContext(session);
            List rows = new ArrayList();
            for (Iterator it = getTaskList(sc, taskId).iterator(); it.hasNext();)
            {
                SecuredTaskBean t = (SecuredTaskBean) it.next();
                // The eleven values must stay in the order of KEYS, because field keys[i] is read
                // from column i. A missing status, resolution or priority gives null, and null
                // dates or hours stay null through formatDate and formatHours.
                rows.add(new Object[]{
                        t.getTaskNumber(),
                        BaseWrapper.decodeString(t.getName()),
                        t.getStatus() != null ? BaseWrapper.decodeString(t.getStatus().getName()) : null,
                        t.getResolution() != null ? BaseWrapper.decodeString(t.getResolution().getName()) : null,
                        t.getPriority() != null ? BaseWrapper.decodeString(t.getPriority().getName()) : null,
                        userName(t.getSubmitter()),
                        userName(t.getHandler()),
                        formatDate(sc, t.getSubmitdate()),
                        formatDate(sc, t.getDeadline()),
                        formatHours(sc, t.getBudget()),
                        formatHours(sc, t.getAbudget())});
            }
            // An empty task list gives a data source whose first next() returns false.
            return new HibernateQueryResultDataSource(rows, KEYS);
        }
        catch (GranException e)
        {
            // A GranException is rethrown unchanged, and any other exception is wrapped below.
            throw e;
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }

    public InputStream getReportFile(ServletContext servletContext) throws GranException
    {
        try
        {
            // getResourceAsStream returns null, rather than throwing, if the design is not
            // deployed.
            return servletContext.getResourceAsStream("/html/reports/ListReport.jasper");
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }
}
