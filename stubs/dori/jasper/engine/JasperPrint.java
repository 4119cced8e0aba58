/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine;

/**
 * A filled report, ready for an exporter. It holds the JasperReports 7 print.
 */
public class JasperPrint
{
    private final net.sf.jasperreports.engine.JasperPrint print;

    public JasperPrint(net.sf.jasperreports.engine.JasperPrint print)
    {
        this.print = print;
    }

    /**
     * @return the JasperReports 7 print this one holds
     */
    public net.sf.jasperreports.engine.JasperPrint getPrint()
    {
        return print;
    }
}
