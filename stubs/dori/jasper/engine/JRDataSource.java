/*
 * Small replacement, written for this project, for the old dori.jasper report engine API,
 * which no package registry serves. It keeps only the members the project calls and hands
 * on to JasperReports 7.0.6 (net.sf.jasperreports), which does the work.
 */
package dori.jasper.engine;

/**
 * Records for a report. It is a JasperReports 7 data source too: the fill asks
 * getFieldValue(net.sf...JRField), which is handed on to getFieldValue(JRField) here.
 */
public interface JRDataSource extends net.sf.jasperreports.engine.JRDataSource
{
    /**
     * Moves to the next record.
     * @return false when there are no more records
     */
    boolean next() throws JRException;

    /**
     * @return the value of the field in the current record
     */
    Object getFieldValue(JRField field) throws JRException;

    default Object getFieldValue(final net.sf.jasperreports.engine.JRField field)
            throws net.sf.jasperreports.engine.JRException
    {
        return getFieldValue(new JRField()
        {
            public String getName()
            {
                return field.getName();
            }
        });
    }
}
