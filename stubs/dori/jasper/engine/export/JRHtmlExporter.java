/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine.export;

import dori.jasper.engine.JRAbstractExporter;

import java.util.Map;

import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.HtmlResourceHandler;
import net.sf.jasperreports.engine.export.MapHtmlResourceHandler;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.web.util.WebHtmlResourceHandler;

/**
 * Writes a report as an HTML page to the OUTPUT_STRING_BUFFER. Images go
 * into the IMAGES_MAP, and the page refers to them as IMAGES_URI followed by the image name.
 */
public class JRHtmlExporter extends JRAbstractExporter
{
    protected void export() throws net.sf.jasperreports.engine.JRException
    {
        if (getStringBuffer() == null)
            throw noOutput();
        SimpleHtmlExporterOutput output = new SimpleHtmlExporterOutput(getStringBuffer());

        String imagesUri = (String) parameters.get(JRHtmlExporterParameter.IMAGES_URI);
        Map imagesMap = (Map) parameters.get(JRHtmlExporterParameter.IMAGES_MAP);
        HtmlResourceHandler imageHandler = imagesUri != null ? new WebHtmlResourceHandler(imagesUri + "{0}") : null;
        if (imagesMap != null)
            imageHandler = imageHandler != null ? new MapHtmlResourceHandler(imageHandler, imagesMap) : new MapHtmlResourceHandler(imagesMap);
        if (imageHandler != null)
            output.setImageHandler(imageHandler);

        HtmlExporter exporter = new HtmlExporter();
        exporter.setExporterInput(new SimpleExporterInput(getJasperPrint()));
        exporter.setExporterOutput(output);
        exporter.exportReport();
    }
}
