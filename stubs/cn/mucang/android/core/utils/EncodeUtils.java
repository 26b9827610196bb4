// Stand-in for the core SDK's EncodeUtils: MD5 hex of a UTF-8 string.
package cn.mucang.android.core.utils;

import java.security.MessageDigest;

public final class EncodeUtils {

    private EncodeUtils() {
    }

    /** Lower-case hex MD5 of text's UTF-8 bytes. */
    public static String encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
