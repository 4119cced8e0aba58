/*
 * Holds a duration as whole hours and minutes, built either from two number strings or from
 * fractional hours. floatValue converts it back to fractional hours. add and sub work through that
 * float and rebuild the fields with the float constructor, so results are rounded to the minute.
 * toString and the static format put the values into a pattern with HH and MM placeholders.
 */
package gran.tools.formatter;

import gran.tools.Logger;

import java.io.Serializable;

/**
 * HourFormatter
 *
 * Description: класс для проверки, установки и получения часов и минут
 *
 **/

public class HourFormatter implements Serializable {

  private Integer Hours, Minutes;

  private static transient Logger log = new Logger("gran.tools.formatter.HourFormatter");

  /**
   * new Integer throws NumberFormatException for text that is not a number. Negative hours become
   * 0, and minutes outside 0 to 59 become 0 rather than being clamped, with a debug message in
   * each case.
   */
  public HourFormatter(String hrs, String mins) {

    if (hrs != null && !hrs.equals("")) {
      Integer value = new Integer(hrs);
      if (value.intValue() < 0) {
        log.debug("Hours incorrect: value must be positive");
        value = new Integer(0);
      }
      Hours = value;
    } else
      Hours = new Integer(0);

    if (mins != null && !mins.equals("")) {
      Integer value = new Integer(mins);
      if (value.intValue() < 0 || value.intValue() > 59) {
        log.debug("Minutes incorrect: value must be positive and less than 60");
        value = new Integer(0);
      }
      Minutes = value;
    } else
      Minutes = new Integer(0);

  }

  public HourFormatter(float hours) {
    // Hours are truncated and the fraction is rounded to minutes. Example: 1.999 gives 1 hour and
    // round(59.94) = 60 minutes, which the next step turns into 2 hours 0 minutes. A negative
    // input such as -1.5 gives -1 hour and -30 minutes, and the checks below set both to 0.
    int hrs = new Float(hours).intValue();
    int mins = Math.round((hours - hrs) * 60);
    if (mins == 60) { // the fraction rounds up to a whole hour
      hrs++;
      mins = 0;
    }

    Integer hoursValue = new Integer(hrs);
    if (hoursValue.intValue() < 0) {
      log.debug("Hours incorrect: value must be positive");
      hoursValue = new Integer(0);
    }
    Hours = hoursValue;

    Integer minutesValue = new Integer(mins);
    if (minutesValue.intValue() < 0 || minutesValue.intValue() > 59) {
      log.debug("Minutes incorrect: value must be positive and less than 60");
      minutesValue = new Integer(0);
    }
    Minutes = minutesValue;
  }

  public Integer getHours() {
    return Hours;
  }

  public Integer getMinutes() {
    return Minutes;
  }

  /**
   * Example: 2 hours 30 minutes gives 2.5.
   */
  public float floatValue() {
    float f = 0;
    if (Hours != null)
      f = f + Hours.intValue();
    if (Minutes != null)
      f = f + (float) (Minutes.doubleValue() / 60);
    return f;
  }

  public Float FloatValue() {
    return new Float(floatValue());
  }

  public Double DoubleValue() {
    return new Double(floatValue());
  }

  /**
   * Refuses a change that would make the total negative, and otherwise leaves the fields unchanged
   * on failure.
   */
  public void add(float hrs) throws Exception {
    if (floatValue() + hrs < 0)
      throw new Exception("Can't add this value");

    HourFormatter hf = new HourFormatter(floatValue() + hrs);
    Hours = hf.getHours();
    Minutes = hf.getMinutes();
  }

  public void sub(float hrs) throws Exception {
    if (floatValue() - hrs < 0)
      throw new Exception("Can't substract this value");
    HourFormatter hf = new HourFormatter(floatValue() - hrs);
    Hours = hf.getHours();
    Minutes = hf.getMinutes();
  }

  public String toString(String pattern) {
    if (Hours == null && Minutes == null)
      return "";

    String l_hrs = (Hours != null) ? Hours.toString() : "0";
    String l_mns = "";

    // Pads single-digit minutes, so 5 becomes "05".
    if (Minutes.intValue() < 10)
      l_mns = "0" + ((Minutes != null) ? Minutes.toString() : "0");
    else
      l_mns = Minutes.toString();

    // Only the first HH and the first MM are replaced. Example: "HH:MM" with 3 hours 5 minutes
    // gives "3:05".
    int pos = pattern.indexOf("HH");
    if (pos > -1) {
      String before = "";
      if (pos > 0) before = pattern.substring(0, pos);
      String after = "";
      if (pos < pattern.length()) after = pattern.substring(pos + 2);
      pattern = before + l_hrs + after;
    }

    pos = pattern.indexOf("MM");
    if (pos > -1) {
      String before = "";
      if (pos > 0) before = pattern.substring(0, pos);
      String after = "";
      if (pos < pattern.length()) after = pattern.substring(pos + 2);
      pattern = before + l_mns + after;
    }

    return pattern;
  }

  public static String format(Object unformatted, String format) throws Exception {
    if (unformatted == null) return "";
    // The value's text must parse as a float. Example: "1.25" with "HH:MM" gives "1:15".
    HourFormatter hf = new HourFormatter(new Float(unformatted.toString()).floatValue());
    return hf.toString(format);
  }

  public static void main(String[] args) {
    String h = args[0];
    String m = args[1];

    try {
      HourFormatter hf = new HourFormatter(h, m);

      // With starting values "5" and "0", adding 12 gives 17, and subtracting 24 would go below
      // zero, so sub throws and the stack trace is printed.
      hf.add(12);
      hf.sub(24);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
