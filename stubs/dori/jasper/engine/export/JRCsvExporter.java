/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine.export;

import dori.jasper.engine.JRAbstractExporter;

import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

/**
 * Writes a report as comma-separated values to the OUTPUT_STRING_BUFFER.
 */
public class JRCsvExporter extends JRAbstractExporter
{
    protected void export() throws net.sf.jasperreports.engine.JRException
    {
        if (getStringBuffer() == null)
            throw noOutput();
        SimpleWriterExporterOutput output = new SimpleWriterExporterOutput(getStringBuffer());
        net.sf.jasperreports.engine.export.JRCsvExporter exporter = new net.sf.jasperreports.engine.export.JRCsvExporter();
        exporter.setExporterInput(new SimpleExporterInput(getJasperPrint()));
        exporter.setExporterOutput(output);
        exporter.exportReport();
    }
}
