/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine;

/**
 * Report engine failure. It is a JasperReports 7 exception too, so JasperReports can pass it on.
 */
public class JRException extends net.sf.jasperreports.engine.JRException
{
    public JRException(String message)
    {
        super(message);
    }

    public JRException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
