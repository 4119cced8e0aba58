/*
 * Builds the three inputs a Jasper report needs for the money report: a parameter map, a data
 * source and the compiled template stream. getReportParameters uses the session's locale to
 * localise the titles and loads two compiled subreports from the servlet context. It also sets the
 * keys task_id, function, hformat and HoursFormat, which MoneyScriptlet reads through
 * getParameterValue. getDatasource supplies one empty row, so the report's figures come from
 * parameters rather than from query columns.
 */
package gran.app.report.moneyrep;

import dori.jasper.engine.JRDataSource;
import dori.jasper.engine.util.JRLoader;

import gran.app.I18n;
import gran.app.filter.FValue;
import gran.app.report.AbstractReport;
import gran.app.report.GeneralReport;
import gran.app.report.HibernateQueryResultDataSource;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.exception.GranException;
import gran.secured.SecuredReportBean;
import gran.tools.BaseWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

public class MoneyReport extends AbstractReport implements GeneralReport {
	private String taskId;

	public MoneyReport() {
	}

	/**
	 * Stores the report bean, task id, session id and init parameters that getReportParameters
	 * reads; report, session and initParameters are inherited fields.
	 */
	public MoneyReport(SecuredReportBean report, String taskId,
			String session, Map initParameters) {
		this.report = report;
		this.taskId = taskId;
		this.session = session;
		this.initParameters = initParameters;
	}

	public Map getReportParameters(ServletContext servletContext)
			throws GranException {
		// The session id must name a live session: getSessionContext returns null otherwise, and
		// sc.getLocale() below then throws a NullPointerException outside the try, not a
		// GranException.
		SessionContext sc = SessionManager.getInstance().getSessionContext(session);
		Map map = new HashMap();
		map.put("report_id", report.getId());
		map.put("topTitle", BaseWrapper.decodeString(report.getName()));
		map.put("sessionid", session);
		map.put("task_id", taskId);
		// The aggregate is fixed to "sum"; MoneyScriptlet.countTotal passes it to getFunction and
		// also appends it as the label of the total row.
		map.put("value", FValue.ABUDGET);
		map.put("function", "sum");
		map.put("HoursFormat", I18n.getString(sc.getLocale(),
				"ListReport.java.FORMAT"));
		// Copied unchanged; MoneyScriptlet.getFormatHours switches to hour formatting only when
		// this equals "hm".
		map.put("hformat", initParameters.get("hformat"));
		// Failures from the name lookups, decoding or subreport loading are all rethrown wrapped
		// in GranException.
		try {
			map.put(
					"bottomTitle",
					BaseWrapper.decodeString( 
							I18n.getString(sc.getLocale(),
									"ListReport.java.FILTER") 
							+ ": "
							+ report.getFilter().getName()
							+ "; "
							+ I18n.getString(sc.getLocale(),
									"ListReport.java.TASK") + ": "
							+ report.getTask().getName() + "; "
							+ I18n.getString(sc.getLocale(),
									"ListReport.java.TYPE") + ": "
							+ report.getRtypeName()));

			// subreports
			map.put(
					"RowSubreport",
					JRLoader.loadObject(servletContext
							.getResourceAsStream("/html/reports/RowSubreport.jasper")));
			// JRLoader deserialises each compiled subreport, so the template receives ready report
			// objects as parameters rather than paths.
			map.put(
					"TitleSubreport",
					JRLoader.loadObject(servletContext
							.getResourceAsStream("/html/reports/TitleSubreport.jasper")));

		} catch (Exception e) {
			throw new GranException(e);
		}

		return map;
	}

	public JRDataSource getDatasource() throws GranException {
		List retlist = new ArrayList();
		try {
			// One empty row with no field names makes the data source yield exactly one record.
			retlist.add(new Object[0]);

			return new HibernateQueryResultDataSource(retlist, new String[0]);
		} catch (Exception e) {
			throw new GranException(e);
		}

	}

	public InputStream getReportFile(ServletContext servletContext)
			throws GranException {
		try {
			// getResourceAsStream returns null rather than throwing when the template is absent,
			// so a missing file reaches the caller as a null stream.
			return servletContext
					.getResourceAsStream("/html/reports/MoneyReport.jasper");
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

}
