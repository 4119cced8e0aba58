/*
 * Checks that HourFormatter parses whole hour and minute strings, converts to and from fractional
 * hours, formats with HH and MM patterns, and refuses to go below zero.
 */
package gran.tools.formatter;

import static org.junit.Assert.*;

import org.junit.Test;

public class HourFormatterTest {

    @Test
    public void hoursAndMinutesAreCheckedAndFormatted() throws Exception {
        assertEquals("1 h 05", new HourFormatter("1", "5").toString("HH h MM"));
        assertEquals(1.5f, new HourFormatter("1", "30").floatValue(), 1e-6);
        // Minutes above 59 are dropped, not carried: 1 and 90 format as 1:00, not 2:30.
        assertEquals("1:00", new HourFormatter("1", "90").toString("HH:MM"));
        // Negative hours are taken as zero.
        assertEquals("0:10", new HourFormatter("-1", "10").toString("HH:MM"));
        assertEquals("0:00", new HourFormatter(null, "").toString("HH:MM"));
        try {
            new HourFormatter("1.5", "");
            fail("not a whole number");
        } catch (NumberFormatException expected) {
        }
        assertEquals("0:30", new HourFormatter(0.5f).toString("HH:MM"));
        // 1.9999 hours rounds to 2:00 rather than 1:59.
        assertEquals("2:00", new HourFormatter(1.9999f).toString("HH:MM"));
        assertEquals("", HourFormatter.format(null, "HH:MM"));
        // 2.25 hours is 2 hours and 15 minutes.
        assertEquals("2:15", HourFormatter.format(new Double(2.25), "HH:MM"));

        HourFormatter h = new HourFormatter("1", "0");
        h.add(0.75f);
        assertEquals("1:45", h.toString("HH:MM"));
        try {
            // 1:45 minus 2 hours would be negative, so sub throws, and the value stays 1:45.
            h.sub(2);
            fail("below zero");
        } catch (Exception expected) {
        }
        assertEquals("1:45", h.toString("HH:MM"));
    }
}
