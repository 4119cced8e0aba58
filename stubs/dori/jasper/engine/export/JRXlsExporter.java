/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine.export;

import dori.jasper.engine.JRAbstractExporter;

import java.io.OutputStream;

import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;

/**
 * Writes a report as an Excel (.xls) workbook to the OUTPUT_STREAM.
 */
public class JRXlsExporter extends JRAbstractExporter
{
    protected void export() throws net.sf.jasperreports.engine.JRException
    {
        OutputStream os = getOutputStream();
        if (os == null)
            throw noOutput();
        net.sf.jasperreports.poi.export.JRXlsExporter exporter = new net.sf.jasperreports.poi.export.JRXlsExporter();
        exporter.setExporterInput(new SimpleExporterInput(getJasperPrint()));
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(os));
        SimpleXlsReportConfiguration conf = new SimpleXlsReportConfiguration();
        conf.setOnePagePerSheet((Boolean) parameters.get(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET));
        exporter.setConfiguration(conf);
        exporter.exportReport();
    }
}
