package gran.tools;

/**
 * Helpers for values that may be null when they are put into text or HTML.
 */
public class Null {

    /**
     * @return s, or "" for null
     */
    public static String stripNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * For the value="..." attribute of an HTML input: null gives "", and a double quote is
     * written as an entity so the attribute is not cut.
     */
    public static String stripNullInput(String s) {
        if (s == null)
            return "";
        return s.replaceAll("\"", "&quot;");
    }

    /**
     * @return true when s is neither null nor empty
     */
    public static boolean isNotNull(String s) {
        return s != null && s.length() > 0;
    }
}
