/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine.export;

import dori.jasper.engine.JRExporterParameter;

/**
 * Values the Excel exporter is given besides the common ones.
 */
public class JRXlsExporterParameter extends JRExporterParameter
{
    /** Boolean: a sheet for each page (true) or one sheet for the whole report (false) */
    public static final JRXlsExporterParameter IS_ONE_PAGE_PER_SHEET = new JRXlsExporterParameter("Is One Page per Sheet");

    protected JRXlsExporterParameter(String name)
    {
        super(name);
    }
}
