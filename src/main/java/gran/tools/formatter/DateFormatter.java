package gran.tools.formatter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes and reads dates as a user sees them: in the short date and time form of the user's
 * locale (e.g. "1/31/24, 5:30 PM" for English), in the user's time zone. Text without the time
 * part (e.g. "1/31/24") is read too, as midnight.
 */
public class DateFormatter implements Serializable {

    /** Locale for users who have none. */
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    private DateFormat dateTime;
    private DateFormat dateOnly;

    /**
     * @param timezone time zone id, e.g. "Europe/Berlin" (null: the zone of the server)
     * @param locale locale name, e.g. "en" or "en_US" (see toLocale)
     */
    public DateFormatter(String timezone, String locale) {
        Locale l = toLocale(locale);
        TimeZone tz = timezone == null || timezone.length() == 0 ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
        dateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, l);
        dateTime.setTimeZone(tz);
        dateTime.setLenient(false);
        dateOnly = DateFormat.getDateInstance(DateFormat.SHORT, l);
        dateOnly.setTimeZone(tz);
        dateOnly.setLenient(false);
    }

    /**
     * Reads a date entered by the user.
     * @param s the text (null or blank gives null)
     * @return the time
     * @throws ParseException if s is neither a date and time nor a date of the user's form
     */
    public synchronized Timestamp parse(String s) throws ParseException {
        if (s == null || s.trim().length() == 0)
            return null;
        String t = s.trim();
        Date d = parseWhole(dateTime, t);
        if (d == null)
            d = parseWhole(dateOnly, t);
        if (d == null)
            throw new ParseException("Unparseable date: \"" + s + "\"", 0);
        return new Timestamp(d.getTime());
    }

    /**
     * @return the date that f reads from the whole of t, or null (also when text is left over)
     */
    private static Date parseWhole(DateFormat f, String t) {
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(t, pos);
        return pos.getIndex() == t.length() ? d : null;
    }

    /**
     * Writes a time in the user's form (the counterpart of parse(String)).
     * @param t the time (null gives null)
     * @return the text
     */
    public synchronized String parse(Timestamp t) {
        if (t == null)
            return null;
        return dateTime.format(t);
    }

    /**
     * @param locale a locale name: language, optionally "_" country and "_" variant
     *        ("en", "en_US"); null or empty gives DEFAULT_LOCALE
     * @return the Locale
     */
    public static Locale toLocale(String locale) {
        if (locale == null || locale.trim().length() == 0)
            return DEFAULT_LOCALE;
        String[] p = locale.trim().split("[_-]", 3);
        if (p.length == 1)
            return new Locale(p[0]);
        if (p.length == 2)
            return new Locale(p[0], p[1]);
        return new Locale(p[0], p[1], p[2]);
    }
}
