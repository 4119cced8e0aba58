/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine;

/**
 * Writes a filled report as a document of some format.
 */
public interface JRExporter
{
    /**
     * Sets one of the values named by the JRExporterParameter constants.
     */
    void setParameter(JRExporterParameter parameter, Object value);

    /**
     * Writes the JASPER_PRINT report to the output that the parameters name.
     */
    void exportReport() throws JRException;
}
