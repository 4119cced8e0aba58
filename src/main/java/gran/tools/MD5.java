package gran.tools;

import java.security.MessageDigest;

/**
 * MD5 digests as text.
 */
public class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * @param s the text (null gives null)
     * @return the MD5 of the UTF-8 bytes of s, as 32 lowercase hex digits
     */
    public static String encode(String s) {
        if (s == null)
            return null;
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            char[] out = new char[d.length * 2];
            for (int i = 0; i < d.length; i++) {
                out[2 * i] = HEX[(d[i] >> 4) & 0xf];
                out[2 * i + 1] = HEX[d[i] & 0xf];
            }
            return new String(out);
        } catch (Exception e) {
            // MD5 and UTF-8 are present in every Java runtime
            throw new IllegalStateException(e.toString());
        }
    }
}
