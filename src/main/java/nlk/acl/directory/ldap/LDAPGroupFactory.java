package nlk.acl.directory.ldap;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;
import javax.naming.spi.DirObjectFactory;

import nlk.acl.Group;
import nlk.acl.PrincipalImpl;

/**
 * JNDI object factory, named by LDAPHelper in each context's environment: an entry of object
 * class groupOfNames or groupOfUniqueNames comes back from lookups and searches as a Group of its
 * members (their DNs). Other entries are left as the provider made them.
 */
public class LDAPGroupFactory implements DirObjectFactory
{

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> env, Attributes attrs)
        throws Exception
    {
        // Returning null leaves obj as it is; attrs may be null when the provider passes none.
        if(!(obj instanceof DirContext) || attrs == null || !isGroup(attrs.get("objectClass")))
            return null;
        DirContext entry = (DirContext)obj;
        try
        {
            DirGroup group = new DirGroup(entry.getNameInNamespace());
            // The members are read from the entry itself, because attrs may hold only objectClass.
            Attributes memberAttrs = entry.getAttributes("", MEMBER_ATTRS);
            // A DN under both member and uniqueMember is added once, since addMember skips known
            // members.
            for(String attrName : MEMBER_ATTRS)
            {
                Attribute attr = memberAttrs.get(attrName);
                if(attr == null)
                    continue;
                NamingEnumeration values = attr.getAll();
                while(values.hasMore())
                    group.addMember(new PrincipalImpl((String)values.next()));
            }
            return group;
        }
        finally
        {
            // the provider made this context for the entry only; the group replaces it
            entry.close();
        }
    }

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> env)
        throws Exception
    {
        if(!(obj instanceof DirContext))
            return null;
        // Only objectClass is fetched here; isGroup needs no more, and the other overload reads
        // the members.
        return getObjectInstance(obj, name, nameCtx, env, ((DirContext)obj).getAttributes("", new String[] {"objectClass"}));
    }

    private static boolean isGroup(Attribute objectClass)
        throws Exception
    {
        if(objectClass == null)
            return false;
        NamingEnumeration values = objectClass.getAll();
        while(values.hasMore())
        {
            Object value = values.next();
            // Object class names are compared without case, as LDAP compares them.
            if("groupOfNames".equalsIgnoreCase((String)value) || "groupOfUniqueNames".equalsIgnoreCase((String)value))
                return true;
        }
        return false;
    }

    // true when both names are the same DN (types and values compared without case)
    private static boolean sameDN(String dn1, String dn2)
    {
        try
        {
            return new LdapName(dn1).equals(new LdapName(dn2));
        }
        catch(InvalidNameException exc)
        {
            // A name that is not a valid DN matches nothing.
            return false;
        }
    }

    /**
     * A group entry as read from the directory: adding or removing members changes this copy,
     * not the directory.
     */
    static class DirGroup implements Group
    {

        DirGroup(String dn)
        {
            _dn = dn;
        }

        public String getName()
        {
            return _dn;
        }

        public boolean addMember(Principal user)
        {
            if(isMember(user))
                return false;
            _members.add(user);
            return true;
        }

        public boolean removeMember(Principal user)
        {
            for(Principal member : _members)
            {
                // Removes the first member with the same DN; the loop ends at once after the
                // removal.
                if(sameDN(member.getName(), user.getName()))
                    return _members.remove(member);
            }
            return false;
        }

        public boolean isMember(Principal member)
        {
            for(Principal p : _members)
            {
                if(sameDN(p.getName(), member.getName()))
                    return true;
            }
            return false;
        }

        public Enumeration<? extends Principal> members()
        {
            return _members.elements();
        }

        private String _dn;
        private Vector<Principal> _members = new Vector<Principal>();
    }

    private static final String[] MEMBER_ATTRS = {"member", "uniqueMember"};
}
