/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine;

/**
 * Names of the values an exporter is given through JRExporter.setParameter.
 */
public class JRExporterParameter
{
    /** the JasperPrint to export */
    public static final JRExporterParameter JASPER_PRINT = new JRExporterParameter("JasperPrint Object");
    /** the OutputStream the document is written to */
    public static final JRExporterParameter OUTPUT_STREAM = new JRExporterParameter("OutputStream Object");
    /** the StringBuffer the document is appended to */
    public static final JRExporterParameter OUTPUT_STRING_BUFFER = new JRExporterParameter("StringBuffer Object");

    private final String name;

    protected JRExporterParameter(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
