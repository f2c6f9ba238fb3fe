/*
 * Stand-in for us.ihmc.directory.ldap.ModifyPasswordRequest of the maker's us.ihmc library (not
 * served by any registry): the LDAP Password Modify extended request of RFC 3062, BER-encoded,
 * for LdapContext.extendedOperation.
 */
package us.ihmc.directory.ldap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.naming.NamingException;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

public class ModifyPasswordRequest implements ExtendedRequest
{

    /**
     * Sets the password of the entry userDN (null: the bound user's) to newPassword (null: the
     * server makes one up).
     */
    public ModifyPasswordRequest(String userDN, String newPassword)
    {
        _userDN = userDN;
        _newPassword = newPassword;
    }

    public String getID()
    {
        return OID;
    }

    /**
     * PasswdModifyRequestValue ::= SEQUENCE { userIdentity [0] OCTET STRING OPTIONAL,
     * oldPasswd [1] OCTET STRING OPTIONAL, newPasswd [2] OCTET STRING OPTIONAL }
     */
    public byte[] getEncodedValue()
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if(_userDN != null)
            encode(content, 0x80, _userDN.getBytes(StandardCharsets.UTF_8));
        if(_newPassword != null)
            encode(content, 0x82, _newPassword.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream seq = new ByteArrayOutputStream();
        encode(seq, 0x30, content.toByteArray());
        return seq.toByteArray();
    }

    public ExtendedResponse createExtendedResponse(String id, byte[] berValue, int offset, int length)
        throws NamingException
    {
        final String respId = id;
        final byte[] value = berValue == null ? null : Arrays.copyOfRange(berValue, offset, offset + length);
        return new ExtendedResponse()
        {
            public String getID()
            {
                return respId;
            }

            public byte[] getEncodedValue()
            {
                return value;
            }
        };
    }

    // tag, definite length (short or long form), contents
    private static void encode(ByteArrayOutputStream out, int tag, byte[] contents)
    {
        out.write(tag);
        int len = contents.length;
        if(len < 0x80)
            out.write(len);
        else
        {
            int nBytes = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            out.write(0x80 | nBytes);
            for(int i = nBytes - 1; i >= 0; i--)
                out.write(len >>> (8 * i));
        }
        out.write(contents, 0, len);
    }

    private static final String OID = "1.3.6.1.4.1.4203.1.11.1";
    private String _userDN;
    private String _newPassword;
}
