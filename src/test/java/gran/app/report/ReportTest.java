/*
 * Drives report creation, listing, update, viewing and deletion through ReportGenerator with
 * root's session, filling JasperReports designs and exporting them as PDF, CSV, HTML, XML and XLS.
 * The view helper saves the given parameters, asks the generator for the report, loads its
 * compiled design from the test server's context and fills it with the report's parameters and
 * data source. Other tests check that a private report of another user is neither listed nor
 * served to root, that an unknown type is refused, that a batch delete with a bad id rolls back,
 * that a semicolon in a saved value survives, and that the servlet redirects a request without
 * session to the login page.
 */
package gran.app.report;

import static org.junit.Assert.*;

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
import dori.jasper.engine.export.JRXmlExporter;
import dori.jasper.engine.util.JRLoader;

import gran.TestServer;
import gran.app.adapter.AdapterManager;
import gran.exception.GranException;
import gran.secured.SecuredReportBean;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Reports. ViewReportAction takes its session only from the logon of AppClass, which the
 * unsigned licence refuses, so the filling and export are driven here through the classes the
 * servlet calls, in its order, with a session from SecuredUserAdapterManager.authenticate; the
 * servlet itself is reached over HTTP for its redirect.
 */
public class ReportTest {
    /**
     * One generator instance serves all tests.
     */
    private final ReportGenerator gen = ReportGenerator.getInstance();
    private AdapterManager am;

    @Before
    public void start() throws Exception {
        // Runs before each test so am and the server context are ready.
        TestServer.start();
        am = AdapterManager.getInstance();
    }

    @Test
    public void reportsAreCreatedListedUpdatedViewedAndDeleted() throws Exception {
        String sid = TestServer.rootSession();
        String u = "rep" + System.nanoTime();
        String task = am.getSecuredTaskAdapterManager().createTask(sid, "1", "1", "1", u);
        String sub1 = am.getSecuredTaskAdapterManager().createTask(sid, task, "1", "1", u + "a");
        String sub2 = am.getSecuredTaskAdapterManager().createTask(sid, task, "1", "1", u + "b");
        // Logged times: sub1 has 2:30 and 1:00, 3.5 hours; sub2 has 0:45, 0.75 hours; 4.25 in all.
        message(sid, sub1, "2", "30");
        message(sid, sub1, "1", "0");
        message(sid, sub2, "0", "45");

        // Slot 0 stays empty so ids[t] is the report of type t.
        String[] ids = new String[5];
        for (int t = 1; t <= 4; t++)
            ids[t] = gen.createReport(u + t, String.valueOf(t), new Integer(0), "1", task, "1");
        List listed = idsOf(gen.reportsList(sid, task, "1"));
        for (int t = 1; t <= 4; t++)
            assertTrue(listed.contains(ids[t]));
        // Type "4" is named "Money".
        assertEquals("Money", gen.getRtypeMap().get("4"));

        // money report: hours of each submitter per subtask, and their sum
        String csv = view(sid, ids[4], task, "csv", "");
        // Header with the submitter Administrator, hours per subtask, then their sum 3.5 + 0.75 =
        // 4.25.
        assertTrue(csv, csv.contains(",Administrator\n" + u + "a,3.5\n" + u + "b,0.75\nsum,4.25"));
        // hformat=hm turns 3.5 hours into "3:30".
        assertTrue(view(sid, ids[4], task, "html", "hformat=hm").contains("3:30"));
        // view saved the parameters, so they read back.
        assertEquals("hm", gen.getReportParams(ids[4]).get("hformat"));
        // list, detailed and distribution reports; each output type once
        assertTrue(view(sid, ids[1], task, "pdf", "").startsWith("%PDF"));
        assertTrue(view(sid, ids[2], task, "xml", "").contains(u + "b"));
        String xls = view(sid, ids[3], task, "xls", "xfield=status;yfield=priority;value=abudget;function=sum");
        // The two leading bytes match the compound-file header of XLS; "Open" and "Normal" are the
        // status and priority names on the axes.
        assertTrue(xls.startsWith("\u00d0\u00cf") && xls.contains("Open") && xls.contains("Normal"));

        // update: the list report becomes a private detailed report of its owner
        gen.updateReport(ids[1], u + "x", new Integer(1), "2", "1");
        SecuredReportBean r = am.getSecuredFindAdapterManager().findReportById(sid, ids[1]);
        assertEquals(u + "x", r.getName());
        assertEquals(2, r.getRtype());
        assertTrue(idsOf(gen.reportsList(sid, task, "1")).contains(ids[1]));

        // deleting several at once; a failing one rolls them all back
        try {
            // The unknown id makes the whole batch throw, and ids[1] is still listed afterwards.
            gen.deleteReports(new String[] {ids[1], "no-such-report"});
            fail();
        } catch (GranException e) {
        }
        assertTrue(idsOf(gen.reportsList(sid, task, "1")).contains(ids[1]));
        // A null array is accepted without an exception.
        gen.deleteReports(null);
        gen.deleteReports(new String[] {ids[1], ids[2], ids[3], ids[4]});
        listed = idsOf(gen.reportsList(sid, task, "1"));
        for (int t = 1; t <= 4; t++)
            assertFalse(listed.contains(ids[t]));
    }

    @Test
    public void privateReportsOfOthersAndUnknownTypesAreRefused() throws Exception {
        String sid = TestServer.rootSession();
        String u = "priv" + System.nanoTime();
        String other = am.getSecuredUserAdapterManager().createUser(sid, "1", u, u, "1");
        String task = am.getSecuredTaskAdapterManager().createTask(sid, "1", "1", "1", u);
        String priv = gen.createReport(u, "1", new Integer(1), "1", task, other);

        // Listed for its owner only, not in root's listing.
        assertFalse(idsOf(gen.reportsList(sid, task, "1")).contains(priv));
        assertTrue(idsOf(gen.reportsList(sid, task, other)).contains(priv));
        // root's request for the private report gives null.
        assertNull(gen.getReport(sid, priv, task, null, new HashMap()));
        try {
            // Type "9" is refused.
            gen.createReport(u, "9", new Integer(0), "1", task, "1");
            fail();
        } catch (GranException e) {
        }
        List listed = idsOf(gen.reportsList(sid, task, "1"));
        assertEquals(listed.size(), idsOf(gen.reportsList(sid, "1", "1")).size());
    }

    @Test
    public void theServletSendsARequestWithoutSessionToTheLoginPage() throws Exception {
        // valid credentials in the logon cookies: the unsigned licence refuses them as well
        String[] cookies = {null, "GRANPM-LGN=root; GRANPM-PWD=root"};
        for (int i = 0; i < cookies.length; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(
                    TestServer.url("/report?REPORTID=1&ID=1&REPTYPE=pdf")).openConnection();
            // Redirects are not followed so the 302 and its Location can be checked.
            c.setInstanceFollowRedirects(false);
            if (cookies[i] != null)
                c.setRequestProperty("Cookie", cookies[i]);
            assertEquals(302, c.getResponseCode());
            assertTrue(c.getHeaderField("Location").contains("/jsp/login/Login.jsp?last_path="));
        }
    }

    private void message(String sid, String task, String hrs, String mins) throws Exception {
        am.getSecuredMessageAdapterManager().createMessage(sid, task, null, "note", hrs, mins, null, null, null,
                null, null, null);
    }

    private static List idsOf(ArrayList beans) {
        List ids = new ArrayList();
        for (Iterator it = beans.iterator(); it.hasNext();)
            ids.add(((SecuredReportBean) it.next()).getId());
        return ids;
    }

    /** What ViewReportAction does for REPORTID, ID, REPTYPE and the XFIELD, YFIELD, VALUE, FUNCTION, HFORMAT given. */
    private String view(String sid, String reportId, String taskId, String type, String params) throws Exception {
        Map init = new HashMap();
        // "a=b;c=d" splits into alternating keys and values; "" splits to one empty element, and
        // the i + 1 guard adds nothing.
        String[] kv = params.split("[=;]");
        for (int i = 0; i + 1 < kv.length; i += 2)
            init.put(kv[i], kv[i + 1]);
        // Saved first, as getReportParams later reads them back.
        gen.saveReportParams(reportId, init);
        GeneralReport report = gen.getReport(sid, reportId, taskId, null, init);
        JasperReport design = (JasperReport) JRLoader.loadObject(report.getReportFile(TestServer.context));
        Map parameters = report.getReportParameters(TestServer.context);
        // PDF is filled and exported in one call; the other types are filled, then exported.
        if (type.equals("pdf"))
            return new String(JasperRunManager.runReportToPdf(design, parameters, report.getDatasource()), "ISO-8859-1");
        JasperPrint print = JasperFillManager.fillReport(design, parameters, report.getDatasource());
        // Any type other than xls, xml or html falls to CSV.
        JRExporter exporter = type.equals("xls") ? new JRXlsExporter() : type.equals("xml") ? new JRXmlExporter()
                : type.equals("html") ? new JRHtmlExporter() : new JRCsvExporter();
        if (type.equals("html")) {
            exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, new HashMap());
            exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "/images/");
        }
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuffer text = new StringBuffer();
        // The binary formats go to the stream, the text formats to the buffer.
        if (type.equals("xls") || type.equals("xml"))
            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
        else
            exporter.setParameter(JRExporterParameter.OUTPUT_STRING_BUFFER, text);
        exporter.exportReport();
        // out is empty for text types, so the buffer is returned then.
        return out.size() > 0 ? new String(out.toByteArray(), "ISO-8859-1") : text.toString();
    }

    @Test
    public void aSavedParameterValueWithASemicolonIsReadBackWhole() throws Exception {
        String sid = TestServer.rootSession();
        String u = "semi" + System.nanoTime();
        String task = am.getSecuredTaskAdapterManager().createTask(sid, "1", "1", "1", u);
        String id = gen.createReport(u, "3", new Integer(0), "1", task, "1");
        Map init = new HashMap();
        init.put("xfield", "status;priority");
        gen.saveReportParams(id, init);
        // The value comes back whole, not cut at the semicolon.
        assertEquals("status;priority", gen.getReportParams(id).get("xfield"));
    }
}
