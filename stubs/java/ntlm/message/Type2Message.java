/* Stand-in for the NTLM message library (not rebuilt): hands on to jcifs' NTLMSSP Type 2 message. */
package ntlm.message;

import java.io.IOException;

public class Type2Message extends jcifs.ntlmssp.Type2Message {

    public Type2Message(byte[] bytes) throws IOException {
        super(bytes);
    }
}
