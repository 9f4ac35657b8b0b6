/*
 * Hashes text with MD5 into a lower-case hex string.
 */
package cn.com.obrafen.modernlady.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    /**
     * The MD5 digest of the UTF-8 bytes as 32 lower-case hex characters.
     */
    public static String md5(String text) {
        try {
            // A null text throws a NullPointerException here, which is not caught below.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // Masking gives the unsigned byte, so -1 becomes "ff" instead of a sign-extended
                // value, and %02x pads 10 to "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5 and UTF-8 are required on every Java platform, so this wraps an error that
            // should not occur in an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
