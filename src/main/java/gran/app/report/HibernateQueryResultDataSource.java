package gran.app.report;

import dori.jasper.engine.JRDataSource;
import dori.jasper.engine.JRException;
import dori.jasper.engine.JRField;

import java.util.List;

/**
 * Rows of a Hibernate query result as report records: each row is an Object[] (a single object
 * counts as a row of one column), and the field named keys[i] is column i.
 */
public class HibernateQueryResultDataSource implements JRDataSource
{
    private List rows;
    private String[] keys;
    private int index = -1;

    /**
     * @param rows the query result
     * @param keys the field name of each column
     */
    public HibernateQueryResultDataSource(List rows, String[] keys)
    {
        this.rows = rows;
        this.keys = keys;
    }

    public boolean next() throws JRException
    {
        if (index < rows.size())
            index++;
        return index < rows.size();
    }

    public Object getFieldValue(JRField field) throws JRException
    {
        if (index < 0 || index >= rows.size())
            throw new JRException("No current row for field " + field.getName());
        Object row = rows.get(index);
        Object[] columns = row instanceof Object[] ? (Object[]) row : new Object[]{row};
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i].equals(field.getName()))
                return i < columns.length ? columns[i] : null;
        }
        throw new JRException("Unknown field " + field.getName());
    }
}
