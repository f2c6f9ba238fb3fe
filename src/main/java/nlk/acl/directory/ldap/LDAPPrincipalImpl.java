package nlk.acl.directory.ldap;

import javax.naming.directory.Attributes;

import nlk.acl.PrincipalImpl;

/**
 * A user of an LDAP directory. Its name is the entry's DN, which is what group entries list as
 * members; it also keeps the user id, the user's name, the id to display and the attributes read
 * with it.
 */
public class LDAPPrincipalImpl extends PrincipalImpl
{

    /**
     * dn becomes the principal's name, so it matches group member values; the display id and extra
     * attributes stay null until their setters are called.
     */
    public LDAPPrincipalImpl(String dn, String userId, String userName)
    {
        super(dn);
        _userId = userId;
        _userName = userName;
    }

    public void setDisplayUserId(String displayUserId)
    {
        _displayUserId = displayUserId;
    }

    public void setExtraAttributes(Attributes extraAttributes)
    {
        _extraAttributes = extraAttributes;
    }

    private String _userId;
    private String _userName;
    private String _displayUserId;
    private Attributes _extraAttributes;
}
