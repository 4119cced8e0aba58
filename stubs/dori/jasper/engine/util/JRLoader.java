/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine.util;

import dori.jasper.engine.JRException;
import dori.jasper.engine.JasperReport;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads serialized report objects (.jasper files).
 */
public class JRLoader
{
    /**
     * Reads one object from the stream and closes the stream. A compiled report comes back as a
     * dori JasperReport.
     */
    public static Object loadObject(InputStream is) throws JRException
    {
        if (is == null)
            throw new JRException("No input stream to load the object from: the file was not found");
        try
        {
            Object o = net.sf.jasperreports.engine.util.JRLoader.loadObject(is);
            if (o instanceof net.sf.jasperreports.engine.JasperReport && !(o instanceof JasperReport))
                return new JasperReport((net.sf.jasperreports.engine.JasperReport) o);
            return o;
        }
        catch (net.sf.jasperreports.engine.JRException e)
        {
            throw new JRException(e);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                // the object is read; a failing close loses nothing
            }
        }
    }
}
