package gran.app.report.distribrep;

import dori.jasper.engine.JRDefaultScriptlet;
import dori.jasper.engine.JRScriptletException;

import gran.app.adapter.AdapterManager;
import gran.app.filter.FValue;
import gran.app.filter.TaskList;
import gran.app.report.HibernateQueryResultDataSource;
import gran.app.report.ReportGenerator;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.exception.GranException;
import gran.secured.SecuredTaskBean;
import gran.secured.SecuredUserBean;
import gran.tools.BaseWrapper;
import gran.tools.Logger;
import gran.tools.formatter.HourFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Scriptlet of the distribution report, and base of the money report's one. When the report has
 * been initialised it reads the report parameters (sessionid, report_id, task_id, xfield, yfield,
 * value, function, hformat, HoursFormat), computes a table with getValues and countTotal and
 * hands it to the design in two report variables: TitleDataSource (a record per column, field
 * "name") and RowDataSource (a record per row, fields "name" and "cells", the latter a record per
 * column with field "name" holding the cell text).
 * <br>The table: x entries are columns, y entries are rows; each entry is a map with "key" and
 * "value" (its caption); a cell is the function of the values set for its column and row.
 */
public class DistrScriptlet extends JRDefaultScriptlet
{
    private static transient Logger log = new Logger("gran.app.report.distribrep.DistrScriptlet");

    /** session id */
    protected String session;
    /** the settings of the report's filter */
    protected FValue fv;
    /** the id of the report's filter */
    protected String filter_id;
    /** the tasks the table is made of */
    protected Collection col;
    /** column keys and captions */
    protected ArrayList xlist = new ArrayList();
    protected ArrayList xlistNames = new ArrayList();
    /** row keys and captions; countTotal adds a caption for the total row */
    protected ArrayList ylist = new ArrayList();
    protected ArrayList ylistNames = new ArrayList();
    /** the cells: a list of values for each row */
    protected ArrayList values = new ArrayList();
    /** whether values are hours shown as hours and minutes */
    protected boolean formatHours;
    /** the format of values otherwise */
    protected NumberFormat df = new DecimalFormat("0.##");

    public DistrScriptlet()
    {
    }

    public void afterReportInit() throws JRScriptletException
    {
        log.call("afterReportInit");
        try
        {
            session = (String) getParameterValue("sessionid");
            String reportId = (String) getParameterValue("report_id");
            fv = ReportGenerator.getInstance().getFValue(reportId);
            filter_id = AdapterManager.getInstance().getSecuredFindAdapterManager()
                    .findReportById(session, reportId).getFilter().getId();
            formatHours = getFormatHours();
            getValues();
            countTotal();
            setVariableValue("TitleDataSource", getTitleDataSource());
            setVariableValue("RowDataSource", getRowDataSource());
        }
        catch (JRScriptletException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new JRScriptletException(e);
        }
    }

    /**
     * Fills the table: a column for each value of the task field xfield and a row for each value
     * of yfield among the subtasks of task_id that pass the filter; each task adds its field
     * "value" (or 1 when no value is given) to its cell.
     */
    protected void getValues() throws Exception
    {
        SessionContext sc = SessionManager.getInstance().getSessionContext(session);
        String xfield = (String) getParameterValue("xfield");
        String yfield = (String) getParameterValue("yfield");
        String value = (String) getParameterValue("value");
        TaskList taskList = new TaskList(new SecuredTaskBean((String) getParameterValue("task_id"), sc));

        col = taskList.getTaskList(session, fv, true, true);

        for (Iterator it = col.iterator(); it.hasNext();)
        {
            SecuredTaskBean task = (SecuredTaskBean) it.next();
            Double v = value == null ? new Double(1) : getTaskValue(task, value);
            if (v != null)
                setValue(getEntry(task, xfield), getEntry(task, yfield), v);
        }
    }

    /**
     * Adds a total row: the function over each column.
     */
    protected void countTotal() throws Exception
    {
        for (int i = 0; i < xlistNames.size(); i++)
        {
            Object res = null;
            for (int j = 0; j < ylist.size(); j++)
                res = getFunction(res, getValue(j, i), (String) getParameterValue("function"));
            putValue(ylist.size(), i, res);
        }
        ylistNames.add(ylistNames.size(), getParameterValue("function"));
    }

    /**
     * @return whether values are shown as hours and minutes: hformat "hm" and a value field given
     */
    protected boolean getFormatHours() throws JRScriptletException
    {
        return "hm".equals(getParameterValue("hformat")) && getParameterValue("value") != null;
    }

    /**
     * @return the value as cell text
     */
    protected String getHString(Double value) throws Exception
    {
        return (formatHours ? HourFormatter.format(value, (String) getParameterValue("HoursFormat"))
                : df.format(value.doubleValue()));
    }

    /**
     * @return whether the values of this user are counted: the user must be on sight of the
     * session (above or below its user)
     */
    protected boolean testUser(String userId) throws Exception
    {
        return userId != null && SessionManager.getInstance().getSessionContext(session).userOnSight(userId);
    }

    /**
     * Adds the value to the cell of the column xEntry and the row yEntry with the report's
     * function, adding the column or the row when it is new.
     */
    protected void setValue(Map xEntry, Map yEntry, Double value) throws Exception
    {
        int x = xlist.indexOf(xEntry.get("key"));
        if (x < 0)
        {
            xlist.add(xEntry.get("key"));
            xlistNames.add(xEntry.get("value"));
            x = xlist.size() - 1;
        }
        int y = ylist.indexOf(yEntry.get("key"));
        if (y < 0)
        {
            ylist.add(yEntry.get("key"));
            ylistNames.add(yEntry.get("value"));
            y = ylist.size() - 1;
        }
        putValue(y, x, getFunction(getValue(y, x), value, (String) getParameterValue("function")));
    }

    /**
     * @return the function (sum, min or max) of the result so far and the value; a null on either
     * side gives the other
     */
    protected Object getFunction(Object res, Object value, String function) throws Exception
    {
        if (!"sum".equals(function) && !"min".equals(function) && !"max".equals(function))
            throw new GranException("Unknown report function: " + function);
        if (value == null)
            return res;
        if (res == null)
            return value;
        double a = ((Number) res).doubleValue();
        double b = ((Number) value).doubleValue();
        if ("sum".equals(function))
            return new Double(a + b);
        return new Double("min".equals(function) ? Math.min(a, b) : Math.max(a, b));
    }

    /**
     * @return the cell of row y and column x, null when empty
     */
    protected Object getValue(int y, int x)
    {
        if (y >= values.size())
            return null;
        ArrayList row = (ArrayList) values.get(y);
        return x < row.size() ? row.get(x) : null;
    }

    /**
     * Sets the cell of row y and column x, growing the table as needed.
     */
    protected void putValue(int y, int x, Object value)
    {
        while (values.size() <= y)
            values.add(new ArrayList());
        ArrayList row = (ArrayList) values.get(y);
        while (row.size() <= x)
            row.add(null);
        row.set(x, value);
    }

    /**
     * @return the entry (key: id, value: caption) of the task's field: status, resolution,
     * priority, submitter or handler
     */
    protected Map getEntry(SecuredTaskBean task, String field) throws Exception
    {
        String key;
        String name;
        if (FValue.STATUS.equals(field))
        {
            key = task.getStatusId();
            name = task.getStatus() != null ? task.getStatus().getName() : null;
        }
        else if (FValue.RESOLUTION.equals(field))
        {
            key = task.getResolutionId();
            name = task.getResolution() != null ? task.getResolution().getName() : null;
        }
        else if (FValue.PRIORITY.equals(field))
        {
            key = task.getPriorityId();
            name = task.getPriority() != null ? task.getPriority().getName() : null;
        }
        else if (FValue.SUBMITTER.equals(field) || FValue.HANDLER.equals(field))
        {
            boolean submitter = FValue.SUBMITTER.equals(field);
            key = submitter ? task.getSubmitterId() : task.getHandlerId();
            SecuredUserBean user = submitter ? task.getSubmitter() : task.getHandler();
            name = user != null ? user.getName() : null;
        }
        else
            throw new GranException("Unknown report field: " + field);
        Map entry = new HashMap();
        entry.put("key", key);
        entry.put("value", name != null ? name : "");
        return entry;
    }

    /**
     * @return the task's budget or actual budget (abudget)
     */
    protected Double getTaskValue(SecuredTaskBean task, String value) throws Exception
    {
        if (FValue.BUDGET.equals(value))
            return task.getBudget();
        if (FValue.ABUDGET.equals(value))
            return task.getAbudget();
        throw new GranException("Unknown report value: " + value);
    }

    /**
     * @return a record for each column, field "name" its caption
     */
    protected HibernateQueryResultDataSource getTitleDataSource()
    {
        ArrayList rows = new ArrayList();
        for (int i = 0; i < xlistNames.size(); i++)
            rows.add(new Object[]{caption(xlistNames.get(i))});
        return new HibernateQueryResultDataSource(rows, new String[]{"name"});
    }

    /**
     * @return a record for each row: field "name" its caption, field "cells" a record for each
     * column with the cell text in field "name"
     */
    protected HibernateQueryResultDataSource getRowDataSource() throws Exception
    {
        ArrayList rows = new ArrayList();
        for (int j = 0; j < ylistNames.size(); j++)
        {
            ArrayList cells = new ArrayList();
            for (int i = 0; i < xlistNames.size(); i++)
            {
                Object v = getValue(j, i);
                cells.add(new Object[]{v != null ? getHString(new Double(((Number) v).doubleValue())) : null});
            }
            rows.add(new Object[]{caption(ylistNames.get(j)), new HibernateQueryResultDataSource(cells, new String[]{"name"})});
        }
        return new HibernateQueryResultDataSource(rows, new String[]{"name", "cells"});
    }

    private static String caption(Object name)
    {
        return name != null ? BaseWrapper.decodeString(name.toString()) : null;
    }
}
