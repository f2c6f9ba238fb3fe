package nlk.acl.directory;

import java.security.Principal;
import java.util.Enumeration;

import nlk.acl.Group;
import nlk.acl.PrincipalImpl;

/**
 * A directory of users and groups: it authenticates users and finds principals.
 */
public interface UserDirectory
{

    public PrincipalImpl authenticateUser(String userId, String userPass)
        throws DirectoryXcp;

    public PrincipalImpl getPrincipal(String name, String bindUser, String bindPass)
        throws DirectoryXcp, PrincipalNotFoundXcp;

    public Enumeration getPrincipals(SearchFilter filter, String bindUser, String bindPass)
        throws DirectoryXcp;

    public SearchFilterInfo getSearchFilterInfo();

    public boolean isMemberOf(Principal user, Group group, String bindUser, String bindPass)
        throws DirectoryXcp, PrincipalNotFoundXcp;
}
