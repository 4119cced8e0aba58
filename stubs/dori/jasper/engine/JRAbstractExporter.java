/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the exporters: keeps the parameters and hands the export on to a JasperReports 7
 * exporter, which each subclass sets up from them.
 */
public abstract class JRAbstractExporter implements JRExporter
{
    protected Map parameters = new HashMap();

    public void setParameter(JRExporterParameter parameter, Object value)
    {
        parameters.put(parameter, value);
    }

    public void exportReport() throws JRException
    {
        try
        {
            export();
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

    /**
     * Sets up the JasperReports 7 exporter from the parameters and runs it.
     */
    protected abstract void export() throws net.sf.jasperreports.engine.JRException;

    /**
     * @return the JasperReports 7 print of the JASPER_PRINT parameter
     */
    protected net.sf.jasperreports.engine.JasperPrint getJasperPrint() throws JRException
    {
        JasperPrint print = (JasperPrint) parameters.get(JRExporterParameter.JASPER_PRINT);
        if (print == null)
            throw new JRException("No JasperPrint was given to the exporter");
        return print.getPrint();
    }

    /**
     * @return the OUTPUT_STREAM parameter, or null
     */
    protected OutputStream getOutputStream()
    {
        return (OutputStream) parameters.get(JRExporterParameter.OUTPUT_STREAM);
    }

    /**
     * @return the OUTPUT_STRING_BUFFER parameter, or null
     */
    protected StringBuffer getStringBuffer()
    {
        return (StringBuffer) parameters.get(JRExporterParameter.OUTPUT_STRING_BUFFER);
    }

    /**
     * @return the exception for an exporter given no output
     */
    protected JRException noOutput()
    {
        return new JRException("No output was given to the exporter");
    }
}
