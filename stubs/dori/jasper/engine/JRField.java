/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine;

/**
 * A report field as a data source sees it: its name.
 */
public interface JRField
{
    /**
     * @return the field name given in the report design
     */
    String getName();
}
