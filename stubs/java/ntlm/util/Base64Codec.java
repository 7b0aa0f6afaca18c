/* Stand-in for the NTLM message library (not rebuilt): hands on to jcifs' Base64. */
package ntlm.util;

import java.io.IOException;

import jcifs.util.Base64;

public class Base64Codec {

    public static String encode(byte[] bytes) {
        return Base64.encode(bytes);
    }

    /**
     * Text that is not Base64 (jcifs runs past its end) is reported as an IOException.
     */
    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text);
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("not Base64: " + text, e);
        }
    }
}
