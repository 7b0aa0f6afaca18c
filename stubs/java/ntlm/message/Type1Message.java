/* Stand-in for the NTLM message library (not rebuilt): hands on to jcifs' NTLMSSP Type 1 message. */
package ntlm.message;

public class Type1Message extends jcifs.ntlmssp.Type1Message {

    public Type1Message(int flags, String domain, String workstation) {
        super(flags, domain, workstation);
    }

    public byte[] getBytes() {
        return toByteArray();
    }
}
