package gran.app.report;

import dori.jasper.engine.JRDataSource;

import gran.exception.GranException;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * A report that ViewReportAction can fill: its compiled design, its parameters and its records.
 */
public interface GeneralReport
{
    /**
     * @return the compiled design (.jasper) of the report
     */
    InputStream getReportFile(ServletContext servletContext) throws GranException;

    /**
     * @return the report parameters, by name
     */
    Map getReportParameters(ServletContext servletContext) throws GranException;

    /**
     * @return the records the report is filled with
     */
    JRDataSource getDatasource() throws GranException;
}
