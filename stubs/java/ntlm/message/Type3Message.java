/* Stand-in for the NTLM message library (not rebuilt): hands on to jcifs' NTLMSSP Type 3 message. */
package ntlm.message;

public class Type3Message extends jcifs.ntlmssp.Type3Message {

    public Type3Message(Type2Message type2, String password, String domain, String user, String workstation,
                        int flags) {
        super(type2, password, domain, user, workstation, flags);
    }

    public byte[] getBytes() {
        return toByteArray();
    }
}
