/* Stand-in for the web kernel natives' GURLUtils (not rebuilt): keeps the per-host request headers, signs
 * text with a hex digest, and its SDK licence check always refuses (never answers "check success"). */
package org.selritor.net;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GURLUtils {

    /**
     * Per-host request headers as JSON text: each key is a host with its dots as "-", each value an
     * object of header names and values.
     */
    private static String sHeaders;

    public static void setHeader(String json) {
        sHeaders = json;
    }

    /**
     * SHA-256 of the text's UTF-8 bytes, as lower-case hex.
     */
    public static String getSDKSum(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The SDK licence check. It is not rebuilt and always refuses, whatever the text.
     */
    public static String checkSum(String text) {
        return "check failed";
    }
}
