/*
 * Turns the filtered subtasks of one task into flat records for the detailed report design. The
 * constructor only stores its arguments in the inherited fields, and nothing is fetched until a
 * method is called. getReportParameters takes its titles and captions from getTableParameters.
 * getDatasource pairs each task's ten columns with five message columns, one record per message,
 * and wraps the records in a HibernateQueryResultDataSource keyed by KEYS. getReportFile opens the
 * compiled design from the web application's resources.
 */
package gran.app.report.detailedrep;

import dori.jasper.engine.JRDataSource;

import gran.app.adapter.AdapterManager;
import gran.app.report.AbstractReport;
import gran.app.report.GeneralReport;
import gran.app.report.HibernateQueryResultDataSource;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.exception.GranException;
import gran.secured.SecuredMessageBean;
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
 * Detailed report (type 2): the subtasks of the task that pass the report's filter, each with its
 * fields, its description and the messages that pass the filter. There is a record for each
 * message, holding its task's fields too, or one record with "message" false for a task
 * without messages; the design groups the records by task id.
 */
public class DetailedReport extends AbstractReport implements GeneralReport
{
    private static transient Logger log = new Logger("gran.app.report.detailedrep.DetailedReport");

    /** the field names of the design, in column order */
    private static final String[] KEYS = {"id", "number", "name", "status", "submitter", "handler", "deadline",
            "budget", "abudget", "description", "message", "msgdate", "msgsubmitter", "msghours", "msgdescription"};
    /** the caption keys (TaskListViewHTML.java.*) of the task fields */
    private static final String[] TITLES = {"STATUS", "SUBMITTER", "HANDLER", "DEADLINE", "BUDGET", "ABUDGET"};

    /**
     * The task whose subtasks are listed; getDatasource passes it to getTaskList.
     */
    private String taskId;

    /**
     * The inherited fields set here are read later by getTableParameters, getBottomTitle,
     * getTaskList, formatHours and formatDate, so they must all be set before any report method
     * runs.
     */
    public DetailedReport(SecuredReportBean report, String taskId, String session, Map initParameters)
    {
        this.report = report;
        this.taskId = taskId;
        this.session = session;
        this.initParameters = initParameters;
    }

    public Map getReportParameters(ServletContext servletContext) throws GranException
    {
        log.call("getReportParameters");
        return getTableParameters(TITLES);
    }

    public JRDataSource getDatasource() throws GranException
    {
        log.call("getDatasource");
        try
        {
            SessionContext sc = SessionManager.getInstance().getSessionContext(session);
            // The same filter id is passed to getMessageList, so the messages are chosen by the
            // same filter as the tasks.
            String filterId = report.getFilter().getId();
            List rows = new ArrayList();
            for (Iterator it = getTaskList(sc, taskId).iterator(); it.hasNext();)
            {
                SecuredTaskBean t = (SecuredTaskBean) it.next();
                // The position of each value must match the first ten KEYS, id through
                // description, because the data source maps field keys[i] to column i.
                Object[] task = {
                        t.getId(),
                        t.getTaskNumber(),
                        BaseWrapper.decodeString(t.getName()),
                        t.getStatus() != null ? BaseWrapper.decodeString(t.getStatus().getName()) : null,
                        userName(t.getSubmitter()),
                        userName(t.getHandler()),
                        formatDate(sc, t.getDeadline()),
                        formatHours(sc, t.getBudget()),
                        formatHours(sc, t.getAbudget()),
                        BaseWrapper.decodeString(t.getDescription())};
                List messages = AdapterManager.getInstance().getSecuredMessageAdapterManager()
                        .getMessageList(session, t.getId(), filterId);
                // A task without messages still yields one record, with message false and four
                // nulls, so that its group is not empty. For example, a task with 0 messages gives
                // 1 record, and one with 3 messages gives 3 records, each repeating the ten task
                // columns.
                if (messages.isEmpty())
                    rows.add(row(task, new Object[]{Boolean.FALSE, null, null, null, null}));
                for (Iterator mit = messages.iterator(); mit.hasNext();)
                {
                    SecuredMessageBean m = (SecuredMessageBean) mit.next();
                    // The message columns follow KEYS from "message" to "msgdescription": flag,
                    // time, submitter, hours and description.
                    rows.add(row(task, new Object[]{Boolean.TRUE,
                            formatDate(sc, m.getTime()),
                            userName(m.getSubmitter()),
                            formatHours(sc, m.getHrs()),
                            BaseWrapper.decodeString(m.getDescription())}));
                }
            }
            // Each record has 10 + 5 = 15 columns, matching the 15 names in KEYS.
            return new HibernateQueryResultDataSource(rows, KEYS);
        }
        catch (GranException e)
        {
            // A GranException is rethrown as it is, so it is not wrapped a second time by the
            // catch below.
            throw e;
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }

    /**
     * @return the task columns followed by the message columns
     */
    private static Object[] row(Object[] task, Object[] message)
    {
        // A new array is built for every record because the same task array is shared by all of
        // that task's messages.
        Object[] row = new Object[task.length + message.length];
        System.arraycopy(task, 0, row, 0, task.length);
        System.arraycopy(message, 0, row, task.length, message.length);
        return row;
    }

    public InputStream getReportFile(ServletContext servletContext) throws GranException
    {
        try
        {
            // ServletContext.getResourceAsStream returns null, rather than throwing, when the
            // design is missing.
            return servletContext.getResourceAsStream("/html/reports/DetailedReport.jasper");
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }
}
