package gran.tools;

/**
 * Base of the request wrappers, and the text codec of the application.
 * Text entered by users is stored HTML-escaped (encodeString), so that pages can show it as it is;
 * decodeString gives the plain text back for sinks that are not HTML (mail subjects, templates,
 * file names, the search index, SOAP answers). The static methods are also given to the e-mail
 * templates as "addval.bw".
 */
public class BaseWrapper {

    /** Longest value that getValue keeps when asked to fix the length. */
    public static final int MAX_LENGTH = 255;

    /** Character encoding of the wrapped input, set by the subclass. */
    protected String encoding = null;

    public BaseWrapper() {
    }

    /**
     * Escapes the HTML special characters: &amp; &lt; &gt; " and '.
     * @param s plain text (null gives null)
     * @return the escaped text
     */
    public static String encodeString(String s) {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses encodeString: the entities &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos;
     * &amp;nbsp; and the numeric ones (&amp;#39; &amp;#x27;) become characters again. Anything else
     * is kept as it is.
     * @param s escaped text (null gives null)
     * @return the plain text
     */
    public static String decodeString(String s) {
        if (s == null || s.indexOf('&') < 0)
            return s;
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String ent = s.substring(i + 1, semi);
                int ch = entity(ent);
                if (ch >= 0) {
                    sb.append((char) ch);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * @return the character of an entity name (without &amp; and ;), or -1 if unknown
     */
    private static int entity(String ent) {
        if (ent.equals("amp")) return '&';
        if (ent.equals("lt")) return '<';
        if (ent.equals("gt")) return '>';
        if (ent.equals("quot")) return '"';
        if (ent.equals("apos")) return '\'';
        if (ent.equals("nbsp")) return '\u00a0';
        if (ent.charAt(0) == '#' && ent.length() > 1) {
            try {
                int v;
                if (ent.charAt(1) == 'x' || ent.charAt(1) == 'X')
                    v = Integer.parseInt(ent.substring(2), 16);
                else
                    v = Integer.parseInt(ent.substring(1));
                return v >= 0 && v <= 0xffff ? v : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * @return true for null and for text that is empty after trimming
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * @return true for null
     */
    public static boolean isNull(String s) {
        return s == null;
    }

    /**
     * Processes a raw input value.
     * @param raw the value as submitted (null gives null)
     * @param fixLength cut the value to MAX_LENGTH characters (before escaping, so no entity is
     *        cut in half)
     * @param encode escape the HTML special characters (encodeString)
     * @return the processed value
     */
    public String getValue(String raw, boolean fixLength, boolean encode) {
        if (raw == null)
            return null;
        String v = raw;
        if (fixLength && v.length() > MAX_LENGTH)
            v = v.substring(0, MAX_LENGTH);
        if (encode)
            v = encodeString(v);
        return v;
    }
}
