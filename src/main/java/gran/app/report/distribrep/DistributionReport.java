package gran.app.report.distribrep;

import dori.jasper.engine.JRDataSource;
import dori.jasper.engine.util.JRLoader;

import gran.app.I18n;
import gran.app.report.AbstractReport;
import gran.app.report.GeneralReport;
import gran.app.report.HibernateQueryResultDataSource;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.exception.GranException;
import gran.secured.SecuredReportBean;
import gran.tools.BaseWrapper;
import gran.tools.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Distribution report (type 3): a table of the subtasks that pass the report's filter, with a
 * column for each value of the task field xfield and a row for each value of yfield; a cell
 * holds the function (sum, min or max) of the task field "value" (budget or abudget) over its
 * tasks, or their count when no value is given, and a last row the function over each column.
 * {@link DistrScriptlet} computes the table while the report is filled.
 */
public class DistributionReport extends AbstractReport implements GeneralReport
{
    private static transient Logger log = new Logger("gran.app.report.distribrep.DistributionReport");

    private String taskId;

    public DistributionReport(SecuredReportBean report, String taskId, String session, Map initParameters)
    {
        this.report = report;
        this.taskId = taskId;
        this.session = session;
        this.initParameters = initParameters;
    }

    public Map getReportParameters(ServletContext servletContext) throws GranException
    {
        log.call("getReportParameters");
        SessionContext sc = SessionManager.getInstance().getSessionContext(session);
        Map map = new HashMap();
        map.put("report_id", report.getId());
        map.put("topTitle", BaseWrapper.decodeString(report.getName()));
        map.put("bottomTitle", getBottomTitle(sc));
        map.put("sessionid", session);
        map.put("task_id", taskId);
        map.put("xfield", initParameters.get("xfield"));
        map.put("yfield", initParameters.get("yfield"));
        map.put("value", initParameters.get("value"));
        map.put("function", initParameters.get("function") != null ? initParameters.get("function") : "sum");
        map.put("HoursFormat", I18n.getString(sc.getLocale(), "ListReport.java.FORMAT"));
        map.put("hformat", initParameters.get("hformat"));
        try
        {
            // subreports
            map.put("RowSubreport", JRLoader.loadObject(servletContext
                    .getResourceAsStream("/html/reports/RowSubreport.jasper")));
            map.put("TitleSubreport", JRLoader.loadObject(servletContext
                    .getResourceAsStream("/html/reports/TitleSubreport.jasper")));
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
        return map;
    }

    /**
     * @return one empty record: the scriptlet makes the table
     */
    public JRDataSource getDatasource() throws GranException
    {
        List rows = new ArrayList();
        rows.add(new Object[0]);
        return new HibernateQueryResultDataSource(rows, new String[0]);
    }

    public InputStream getReportFile(ServletContext servletContext) throws GranException
    {
        try
        {
            return servletContext.getResourceAsStream("/html/reports/DistributionReport.jasper");
        }
        catch (Exception e)
        {
            throw new GranException(e);
        }
    }
}
