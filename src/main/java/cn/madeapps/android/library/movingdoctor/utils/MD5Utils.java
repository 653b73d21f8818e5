/*
 * Computes MD5 fingerprints of text; the checked exceptions from the digest lookup and the
 * encoding are rethrown unchecked, since the Java platform must provide both MD5 and UTF-8.
 */
package cn.madeapps.android.library.movingdoctor.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Utils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MD5Utils() {
    }

    /** The MD5 digest of the UTF-8 bytes of {@code str}, as 32 lowercase hex digits. */
    public static String GetMD5Code(String str) {
        try {
            // A null str throws NullPointerException here.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // Each byte gives two digits, high nibble first; the & 0x0f strips sign extension,
                // so byte 0xAB (-85) becomes "ab".
                out[2 * i] = HEX[(digest[i] >> 4) & 0x0f];
                out[2 * i + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
