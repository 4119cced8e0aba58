package gran.app.report;

import gran.app.I18n;
import gran.app.filter.TaskList;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.exception.GranException;
import gran.secured.SecuredReportBean;
import gran.secured.SecuredTaskBean;
import gran.secured.SecuredUserBean;
import gran.tools.BaseWrapper;
import gran.tools.formatter.HourFormatter;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the reports: the stored report, the session it is made for and the parameters of the
 * request, with the helpers the report kinds share.
 */
public abstract class AbstractReport
{
    /** the stored report */
    protected SecuredReportBean report;
    /** the session id */
    protected String session;
    /** the request's report parameters: xfield, yfield, value, function, hformat (each optional) */
    protected Map initParameters;

    public AbstractReport()
    {
    }

    /**
     * @return "Filter: f; Task: t; Type: rt" in the session's language, decoded
     */
    protected String getBottomTitle(SessionContext sc) throws GranException
    {
        return BaseWrapper.decodeString(I18n.getString(sc.getLocale(), "ListReport.java.FILTER") + ": "
                + report.getFilter().getName() + "; "
                + I18n.getString(sc.getLocale(), "ListReport.java.TASK") + ": "
                + report.getTask().getName() + "; "
                + I18n.getString(sc.getLocale(), "ListReport.java.TYPE") + ": "
                + report.getRtypeName());
    }

    /**
     * @return the subtasks of the task that pass the report's filter, as SecuredTaskBean objects
     */
    protected ArrayList getTaskList(SessionContext sc, String taskId) throws GranException
    {
        return new TaskList(new SecuredTaskBean(taskId, sc)).getTaskList(session,
                ReportGenerator.getInstance().getFValue(report.getId()), true, true);
    }

    /**
     * @return the parameters of a task table report: its titles and the column captions
     * (TaskListViewHTML.java.*), each under its key
     */
    protected Map getTableParameters(String[] keys) throws GranException
    {
        SessionContext sc = SessionManager.getInstance().getSessionContext(session);
        Map map = new HashMap();
        map.put("topTitle", BaseWrapper.decodeString(report.getName()));
        map.put("bottomTitle", getBottomTitle(sc));
        for (int i = 0; i < keys.length; i++)
            map.put(keys[i], I18n.getString(sc.getLocale(), "TaskListViewHTML.java." + keys[i]));
        return map;
    }

    /**
     * @return hours as text: with the ListReport.java.FORMAT pattern when the request asked for
     * hours and minutes (hformat "hm"), else as a decimal number; null for null
     */
    protected String formatHours(SessionContext sc, Double hours) throws GranException
    {
        if (hours == null)
            return null;
        try
        {
            if ("hm".equals(initParameters.get("hformat")))
                return HourFormatter.format(hours, I18n.getString(sc.getLocale(), "ListReport.java.FORMAT"));
            return new DecimalFormat("0.##").format(hours.doubleValue());
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }

    /**
     * @return the time in the session user's form, null for null
     */
    protected String formatDate(SessionContext sc, Timestamp time) throws GranException
    {
        return time == null ? null : sc.getUser().getDateFormatter().parse(time);
    }

    /**
     * @return the decoded name of the user, null for none
     */
    protected String userName(SecuredUserBean user)
    {
        return user == null ? null : BaseWrapper.decodeString(user.getName());
    }
}
