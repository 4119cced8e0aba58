/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRExpressionCollector;

/**
 * A compiled report design. It is a copy of the JasperReports 7 report it is made from, so it
 * can be filled, and passed as a subreport, as that report can.
 */
public class JasperReport extends net.sf.jasperreports.engine.JasperReport
{
    private static final long serialVersionUID = 1L;

    public JasperReport(net.sf.jasperreports.engine.JasperReport report)
    {
        super(report, report.getCompilerClass(), report.getCompileData(),
                JRExpressionCollector.collector(DefaultJasperReportsContext.getInstance(), report),
                report.getCompileNameSuffix());
    }
}
