/*
 * Servlet that renders a stored report in the format named by the REPTYPE request parameter. Each
 * request first makes sure the HTTP session holds an AppClass with a logged-in session context. If
 * it does not, the servlet logs on from cookies or redirects to the login page. It then copies the
 * chart options from the request, stores them as the report's parameters through ReportGenerator,
 * and builds the report. It loads the compiled Jasper report, fills it with the report's
 * parameters and data source, and streams the result as PDF, XLS, XML, HTML or CSV. POST requests
 * take the same path as GET.
 */
package gran.app.report;

import dori.jasper.engine.JRDataSource;
import dori.jasper.engine.JRException;
import dori.jasper.engine.JRExporter;
import dori.jasper.engine.JRExporterParameter;
import dori.jasper.engine.JasperFillManager;
import dori.jasper.engine.JasperPrint;
import dori.jasper.engine.JasperReport;
import dori.jasper.engine.JasperRunManager;
import dori.jasper.engine.export.JRCsvExporter;
import dori.jasper.engine.export.JRHtmlExporter;
import dori.jasper.engine.export.JRHtmlExporterParameter;
import dori.jasper.engine.export.JRXlsExporter;
import dori.jasper.engine.export.JRXlsExporterParameter;
import dori.jasper.engine.export.JRXmlExporter;
import dori.jasper.engine.util.JRLoader;

import gran.app.AppClass;
import gran.app.Config;
import gran.exception.GranException;
import gran.tools.Logger;
import gran.tools.RequestWrapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <br><br>View report action
 */
public class ViewReportAction extends HttpServlet
{
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        try
        {
            String contextPath = request.getContextPath();
            Logger log = new Logger("JSP");
            // These three headers stop browsers and proxies from caching the output, so each
            // request produces a fresh report.
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);

            // The AppClass stored under "App" carries the login state across requests; one is
            // created on the first visit.
            AppClass app = (AppClass) request.getSession().getAttribute("App");
            if (app == null)
            {
                log.debug("app == null, initialize");
                app = new AppClass();
                request.getSession().setAttribute("App", app);
            }

            //no session context, user is not logged in
            if (app.getSessionContext() == null)
            {
                log.debug("loggedUser = null, try to login");
				//trying to login user
				String login = null;
				String password = null;
				
				// Reads the login and password cookies; if a cookie name repeats, the last one
				// wins.
				if (request.getCookies() != null)
				{
					List cookies = Arrays.asList(request.getCookies());
					for (ListIterator it = cookies.listIterator(); it.hasNext();)
					{
						Cookie c = (Cookie) it.next();
						if (c.getName().equals("GRANPM-LGN")) login = c.getValue();
						if (c.getName().equals("GRANPM-PWD")) password = c.getValue();
					}
				}

                try
                {
					// Missing or empty values are turned into an exception, so they take the same
					// redirect path as a failed logon.
					if (login == null || password == null || login.length() == 0 || password.length() == 0)
						throw new GranException("login or password is null");
			        	
					app.logon(login, password);
				}
				catch (Exception e)
				{
                    log.debug("invalid cookies, redirect to Login.jsp");
                    // The full request URL, plus its query string when present, is URL-encoded
                    // into last_path so the login page can send the user back here.
                    response.sendRedirect(contextPath +
                        "/jsp/login/Login.jsp?last_path=" + URLEncoder.encode(request.getRequestURL() + (request.getQueryString() != null ? "?" + request.getQueryString() : "")));
                    return;
                }
            }
            // The skin path depends on the user's locale and is used below to build the HTML image
            // URI.
            String schemePath = Config.getInstance().getSkinPath(app.getSessionContext().getLocale());
			
            // Request parameters are read through this wrapper using the configured encoding.
            RequestWrapper req = new RequestWrapper(request, Config.getInstance().getEncoding());

            //generate report
            log.debug("ReportAction.jsp");
            ReportGenerator repGen = ReportGenerator.getInstance();

            String reportId = req.getParameter("REPORTID");
            String taskId = req.getParameter("ID");

            // Only options present in the request are copied, under lower-case keys; for example
            // XFIELD=status becomes xfield=status.
            Map initParam = new HashMap();
            if (req.paramAvailable("XFIELD")) initParam.put("xfield", req.getParameter("XFIELD"));
            if (req.paramAvailable("YFIELD")) initParam.put("yfield", req.getParameter("YFIELD"));
            if (req.paramAvailable("VALUE")) initParam.put("value", req.getParameter("VALUE"));
            if (req.paramAvailable("FUNCTION")) initParam.put("function", req.getParameter("FUNCTION"));
            if (req.paramAvailable("HFORMAT")) initParam.put("hformat", req.getParameter("HFORMAT"));
            //save parameters
			repGen.saveReportParams(reportId, initParam);

			// The options were saved just before this call, so they are stored even if building
			// the report fails; the same map is also passed to the report directly.
			GeneralReport report = repGen.getReport(app.getSessionContextId(), reportId, taskId, app.getSessionContext(), initParam);
            // JRLoader reads the compiled JasperReport from what getReportFile returns for this
            // servlet context.
            JasperReport jasperReport = (JasperReport) JRLoader.loadObject(
                    report.getReportFile(getServletConfig().getServletContext()));

            Map parameters = report.getReportParameters(getServletConfig().getServletContext());
            JRDataSource ds = report.getDatasource();
            //PDF
            if (req.getParameter("REPTYPE").equals("pdf"))
            {
                // The PDF is built fully in memory first so that its length can be sent as
                // Content-Length.
                byte[] bytes = JasperRunManager.runReportToPdf(jasperReport, parameters, ds);
                response.setContentType("application/pdf");
                response.setContentLength(bytes.length);
                response.setHeader("Content-disposition", "filename=VallaLioReport.pdf");
                ServletOutputStream ouputStream = response.getOutputStream();
                ouputStream.write(bytes, 0, bytes.length);
                ouputStream.flush();
                ouputStream.close();
            }
            //XLS
            else if (req.getParameter("REPTYPE").equals("xls"))
            {
                JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, ds);
                JRExporter exporter = new JRXlsExporter();
                ServletOutputStream ouputStream = response.getOutputStream();
                response.setContentType("application/vnd.ms-excel");
                response.setHeader("Content-disposition", "filename=VallaLioReport.xls");
                // FALSE puts all pages on one worksheet instead of one sheet per page.
                exporter.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
                exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, ouputStream);
                exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
                exporter.exportReport();
                ouputStream.flush();
                ouputStream.close();
            }
            //XML
            else if (req.getParameter("REPTYPE").equals("xml"))
            {
                JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, ds);
                JRExporter exporter = new JRXmlExporter();
                ServletOutputStream ouputStream = response.getOutputStream();
                response.setContentType("application/xml");
                response.setHeader("Content-disposition", "filename=VallaLioReport.xml");
                exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, ouputStream);
                exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
                exporter.exportReport();
                ouputStream.flush();
                ouputStream.close();
            }
            //HTML & CSV
            else
            {
                // HTML and CSV are exported into a StringBuffer and then written through the
                // response writer in the configured charset.
                JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, ds);
                JRExporter exporter = null;
                if (req.getParameter("REPTYPE").equals("html"))
                {
                    exporter = new JRHtmlExporter();
                    Map imagesMap = new HashMap();
                    // The images map and URI point image references in the HTML under the skin's
                    // images folder, that is contextPath + schemePath + "/images/".
                    exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
                    exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, contextPath + schemePath + "/images/");
                }
                if (req.getParameter("REPTYPE").equals("csv")) exporter = new JRCsvExporter();
                StringBuffer sbuffer = new StringBuffer();
                exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
                exporter.setParameter(JRExporterParameter.OUTPUT_STRING_BUFFER, sbuffer);
                exporter.exportReport();

                // The content type is set before getWriter is called, because a charset set after
                // that no longer affects the writer.
                if (req.getParameter("REPTYPE").equals("html"))
                    response.setContentType("text/html; charset=" + Config.getInstance().getEncoding());
                if (req.getParameter("REPTYPE").equals("csv"))
                    response.setContentType("text/plain; charset=" + Config.getInstance().getEncoding());
                response.getWriter().println(sbuffer.toString());
            }
        }
        catch (GranException e)
        {
            // Application and Jasper failures are wrapped as ServletException; IOException passes
            // through as the method declares.
            throw new ServletException(e);
        }
        catch (JRException e)
        {
            throw new ServletException(e);
        }
    }

    /**
     * POST requests are handled exactly as GET.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        doGet(request, response);
    }
}
