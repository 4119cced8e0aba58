/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine;

/**
 * Base of report scriptlets. It is a JasperReports 7 scriptlet, so JasperReports can make the
 * scriptlet class a design names (through its public no-argument constructor) and call its
 * before/after methods; the getter here throws the old exception type.
 */
public class JRDefaultScriptlet extends net.sf.jasperreports.engine.JRDefaultScriptlet
{
    public JRDefaultScriptlet()
    {
    }

    /**
     * @return the value of the named report parameter
     */
    public Object getParameterValue(String parameterName) throws JRScriptletException
    {
        try
        {
            return super.getParameterValue(parameterName);
        }
        catch (net.sf.jasperreports.engine.JRScriptletException e)
        {
            throw new JRScriptletException(e);
        }
    }
}
