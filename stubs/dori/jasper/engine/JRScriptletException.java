/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine;

/**
 * Failure inside a report scriptlet. It is a JasperReports 7 scriptlet exception too, so the
 * scriptlet methods that JasperReports calls may throw it.
 */
public class JRScriptletException extends net.sf.jasperreports.engine.JRScriptletException
{
    public JRScriptletException(Exception cause)
    {
        super(cause.getMessage(), cause);
    }
}
