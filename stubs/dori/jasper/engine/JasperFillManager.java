/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine;

import java.util.Map;

/**
 * Fills compiled reports.
 */
public class JasperFillManager
{
    /**
     * Fills the report with the parameters and the records of the data source.
     */
    public static JasperPrint fillReport(JasperReport report, Map parameters, JRDataSource dataSource)
            throws JRException
    {
        try
        {
            return new JasperPrint(net.sf.jasperreports.engine.JasperFillManager.fillReport(
                    report, parameters, dataSource));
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
