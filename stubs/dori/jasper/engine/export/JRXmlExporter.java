/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine.export;

import dori.jasper.engine.JRAbstractExporter;

import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleXmlExporterOutput;

/**
 * Writes a report as XML to the OUTPUT_STREAM.
 */
public class JRXmlExporter extends JRAbstractExporter
{
    protected void export() throws net.sf.jasperreports.engine.JRException
    {
        if (getOutputStream() == null)
            throw noOutput();
        SimpleXmlExporterOutput output = new SimpleXmlExporterOutput(getOutputStream());
        net.sf.jasperreports.engine.export.JRXmlExporter exporter = new net.sf.jasperreports.engine.export.JRXmlExporter();
        exporter.setExporterInput(new SimpleExporterInput(getJasperPrint()));
        exporter.setExporterOutput(output);
        exporter.exportReport();
    }
}
