package nlk.acl.directory.ldap;

import java.security.Principal;
import java.util.Enumeration;

import nlk.acl.Group;
import nlk.acl.PrincipalImpl;

/**
 * A group found in an LDAP directory: the group the directory returned, with its name (the value
 * of the group attribute). Its own name is the group's, the entry's DN, so that it can be looked
 * up again.
 */
public class LDAPGroupImpl extends PrincipalImpl implements Group
{

    public LDAPGroupImpl(Group group, String groupName)
    {
        // Its principal name is the wrapped group's DN; membership calls go to the wrapped group,
        // so changes made here show there.
        super(group.getName());
        _group = group;
        _groupName = groupName;
    }

    public boolean addMember(Principal user)
    {
        return _group.addMember(user);
    }

    public boolean removeMember(Principal user)
    {
        return _group.removeMember(user);
    }

    public boolean isMember(Principal member)
    {
        return _group.isMember(member);
    }

    public Enumeration<? extends Principal> members()
    {
        return _group.members();
    }

    private Group _group;
    private String _groupName;
}
