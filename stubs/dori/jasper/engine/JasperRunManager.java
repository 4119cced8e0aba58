/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine;

import java.util.Map;

/**
 * Fills compiled reports and exports them at once.
 */
public class JasperRunManager
{
    /**
     * Fills the report with the parameters and the records of the data source.
     * @return the filled report as a PDF document
     */
    public static byte[] runReportToPdf(JasperReport report, Map parameters, JRDataSource dataSource)
            throws JRException
    {
        try
        {
            return net.sf.jasperreports.engine.JasperRunManager.runReportToPdf(report, parameters, dataSource);
        }
        catch (JRException e)
        {
            throw e;
        }
        catch (net.sf.jasperreports.engine.JRException e)
        {
            throw new JRException(e);
        }
    }
}
