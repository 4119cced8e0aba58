/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine.export;

import dori.jasper.engine.JRExporterParameter;

/**
 * Values the HTML exporter is given besides the common ones.
 */
public class JRHtmlExporterParameter extends JRExporterParameter
{
    /** Map: receives the report's images, keyed by image name */
    public static final JRHtmlExporterParameter IMAGES_MAP = new JRHtmlExporterParameter("Images Map Object");
    /** String: the URI the page refers to images under, followed by the image name */
    public static final JRHtmlExporterParameter IMAGES_URI = new JRHtmlExporterParameter("Images URI");

    protected JRHtmlExporterParameter(String name)
    {
        super(name);
    }
}
