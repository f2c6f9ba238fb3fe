package nlk.acl.directory.ldap;

import nlk.acl.directory.SearchFilterInfo;

/**
 * Describes the search filters LDAPUserDirectory accepts: "userType" and "userId" (matched
 * against the user or group attribute, cn and, for users, sn).
 */
public class LDAPSearchFilterInfo extends SearchFilterInfo
{
}
