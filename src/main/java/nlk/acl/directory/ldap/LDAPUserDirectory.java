/*
 * Exposes an LDAP directory through JNDI as a user directory: it authenticates users, looks up,
 * creates, modifies and deletes user entries, sets passwords, and searches for individuals and
 * groups. Each public directory operation opens its own context through the private bind, runs its
 * JNDI calls, turns NamingExceptions into DirectoryXcp or AccessDeniedXcp, and closes the context
 * in a finally block. bind and getUserDN share the mutable flags _bindPlain, _bindSucceeded,
 * _lookupUserDN and _lookupUserDNSucceeded, which they set on an early success or failure and
 * which then steer later calls on the same instance. Search hits are turned into principals built
 * from the entry DN and the configured id, name and display attributes.
 */
package nlk.acl.directory.ldap;

import edu.uwf.exception.GenericXcp;

import java.security.Principal;
import nlk.acl.Group;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;
import javax.naming.spi.InitialContextFactory;

import nlk.acl.PrincipalImpl;
import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.DirectoryXcp;
import nlk.acl.directory.PrincipalNotFoundXcp;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.acl.directory.TooManyResultsXcp;
import nlk.acl.directory.UserDirectory;

import us.ihmc.directory.ldap.ModifyPasswordRequest;
import us.ihmc.net.ssl.PKIParams;
import us.ihmc.net.ssl.SSLInitialContextFactory;

/**
 * Holds configuration fixed at construction, plus the bind and lookup flags that change as calls
 * succeed or fail.
 */
public class LDAPUserDirectory implements UserDirectory
{

    /**
     * Passes null for the create attribute, create base DN, extra attributes and display
     * attribute, so new entries use _userAttr under _usersBaseDN and principals show the _userAttr
     * value as their id.
     */
    public LDAPUserDirectory(String host, int port, String protocol, String keystore, String keystorePass, String trustStore, String usersBaseDN, String groupsBaseDN,
            int searchScope, String userAttr, String groupAttr, int maxResults)
    {
        this(host, port, protocol, keystore, keystorePass, trustStore, usersBaseDN, groupsBaseDN, searchScope, userAttr, groupAttr, maxResults, null, null, null, null);
    }

    public LDAPUserDirectory(String host, int port, String protocol, String keystore, String keystorePass, String trustStore, String usersBaseDN, String groupsBaseDN,
            int searchScope, String userAttr, String groupAttr, int maxResults, String createUserAttr, String createUserBaseDN, Set<String> extraAttributeNames, String displayUserAttr)
    {
        _ldapUrl = "ldap://" + host + ":" + port;
        _usersBaseDN = usersBaseDN;
        _groupsBaseDN = groupsBaseDN;
        _searchScope = searchScope;
        _userAttr = userAttr;
        if(_userAttr == null)
            _userAttr = "uid";
        _createUserAttr = createUserAttr;
        if(_createUserAttr == null)
            _createUserAttr = _userAttr;
        _createUserBaseDN = createUserBaseDN;
        if(_createUserBaseDN == null)
            _createUserBaseDN = _usersBaseDN;
        _groupAttr = groupAttr;
        if(_groupAttr == null)
            _groupAttr = "cn";
        _maxResults = maxResults;
        // Field initializers run before this body, so _userNameAttr is already "cn" here. The set
        // holds the id attribute, "cn" and "sn"; when _userAttr is "cn" it holds only two names.
        // It is both the attribute list returned for individuals and the attribute list LDAPHelper
        // builds the search clause from.
        _userNameAttribs = new HashSet(3);
        _userNameAttribs.add(_userAttr);
        _userNameAttribs.add(_userNameAttr);
        _userNameAttribs.add("sn");
        // With the default group attribute "cn" this set collapses to a single name.
        _groupNameAttribs = new HashSet(3);
        _groupNameAttribs.add(_groupAttr);
        _groupNameAttribs.add(_groupNameAttr);
        _displayUserAttr = displayUserAttr;
        _extraAttribs = extraAttributeNames;
        _searchFilterInfo = new LDAPSearchFilterInfo();
        try
        {
            // If the factory cannot be created, binds continue without it, unless ssl or tls is
            // asked for: then every bind fails rather than send passwords in clear. The keystore
            // password is decrypted first.
            _contextFactory = new SSLInitialContextFactory(keystore, PKIParams.decryptPassword(keystorePass), trustStore, protocol);
            // The provider URL is registered with the factory only for ssl or tls; other protocols
            // get a factory with no URL added.
            if(protocol.equals("ssl") || protocol.equals("tls"))
                ((SSLInitialContextFactory)_contextFactory).addProviderURL(_ldapUrl);
        }
        catch(Exception exc)
        {
            boolean secure = "ssl".equals(protocol) || "tls".equals(protocol);
            System.err.println("LDAPUserDirectory: Warning -- unable to initialize SSLInitialContextFactory, " + (secure ? "binds will fail" : "will try to connect without SSL"));
            exc.printStackTrace();
            if(secure)
                _contextFactory = env -> { throw new CommunicationException("unable to initialize SSLInitialContextFactory: " + exc); };
        }
        // Boolean.valueOf gives true only for the text "true" in any case; an unset property gives
        // false.
        _debug = Boolean.valueOf(System.getProperty("ldap.user.directory.debug"));
    }

    /**
     * Pairs an entry's full DN with the attributes a lookup returned. As a non-static inner class,
     * each instance keeps a reference to its directory.
     */
    public class LDAPUser
    {

        public String userDN;
        public Attributes attribs;


        public LDAPUser(String userDN, Attributes attribs)
        {
            this.userDN = userDN;
            this.attribs = attribs;
        }
    }

    /**
     * Binds as bindUser, searches _usersBaseDN at _searchScope for entries whose _userAttr equals
     * the escaped id, and returns only the first hit. attribs must not be null, because it is
     * copied into an ArrayList.
     */
    public LDAPUser lookupUser(String userId, String bindUser, String bindPass, Set<String> attribs)
            throws PrincipalNotFoundXcp, DirectoryXcp
    {
        DirContext ctx = bind(bindUser, bindPass);
        try
        {
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(_searchScope);
            searchControls.setReturningAttributes((String[])(new ArrayList(attribs)).toArray(new String[0]));
            String filterString = "(" + _userAttr + "=" + escapeFilterValue(userId) + ")";
            NamingEnumeration searchResults = ctx.search(_usersBaseDN, filterString, searchControls);
            // PrincipalNotFoundXcp is not a NamingException, so it leaves the method unwrapped,
            // with the context still closed by the finally block.
            if(!searchResults.hasMore())
                throw new PrincipalNotFoundXcp(userId);
            SearchResult res = (SearchResult)searchResults.next();
            searchResults.close();
            // Search result names are relative to the search base, so the base is appended: the
            // name "uid=ann" under the base "ou=people,dc=x" gives "uid=ann,ou=people,dc=x".
            String userDN = res.getName() + "," + _usersBaseDN;
            return new LDAPUser(userDN, res.getAttributes());
        }
        catch(NamingException exc)
        {
            exc.printStackTrace();
            // The DirectoryXcp message is the full stack-trace text of the naming error.
            throw new DirectoryXcp(getMessageForNamingException(exc));
        }
        finally
        {
            try
            {
                ctx.close();
            }
            catch(NamingException exc)
            {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Builds the DN from the creation attribute and base DN and returns it. The id is escaped as a
     * DN value, so attribute "uid", id "a,b" and base "ou=p" give "uid=a\,b,ou=p".
     */
    public String createUser(String userId, String userPass, Attributes attribs, String bindUser, String bindPass)
        throws DirectoryXcp
    {
        String userDN = _createUserAttr + "=" + escapeDNValue(userId) + "," + _createUserBaseDN;
        createUserDN(userDN, userPass, attribs, bindUser, bindPass);
        return userDN;
    }

    /**
     * Adds the entry first and then sets its password through setUserPasswordDN, which opens a
     * second bound context. If setting the password fails, the new entry stays in place and the
     * caller gets a DirectoryXcp.
     */
    public void createUserDN(String userDN, String userPass, Attributes attribs, String bindUser, String bindPass)
        throws DirectoryXcp
    {
        DirContext ctx = bind(bindUser, bindPass);
        try
        {
            ctx.createSubcontext(userDN, attribs);
            setUserPasswordDN(userDN, userPass, bindUser, bindPass);
        }
        catch(NamingException exc)
        {
            exc.printStackTrace();
            throw new DirectoryXcp(getMessageForNamingException(exc));
        }
        finally
        {
            try
            {
                ctx.close();
            }
            catch(NamingException exc)
            {
                exc.printStackTrace();
            }
        }
    }

    public void deleteUser(String userId, String bindUser, String bindPass)
        throws DirectoryXcp
    {
        DirContext ctx = bind(bindUser, bindPass);
        try
        {
            // The DN comes from getUserDN, which may run its own anonymous search, separate from
            // ctx.
            String userDN = getUserDN(userId);
            ctx.destroySubcontext(userDN);
        }
        catch(NamingException exc)
        {
            exc.printStackTrace();
            throw new DirectoryXcp(getMessageForNamingException(exc));
        }
        finally
        {
            try
            {
                ctx.close();
            }
            catch(NamingException exc)
            {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Applies all modification items in one modifyAttributes call on the resolved DN and returns
     * that DN.
     */
    public String modifyUser(String userId, String bindUser, String bindPass, ModificationItem mods[])
        throws DirectoryXcp
    {
        DirContext ctx = bind(bindUser, bindPass);
        try
        {
            String userDN = getUserDN(userId);
            ctx.modifyAttributes(userDN, mods);
            return userDN;
        }
        catch(NamingException exc)
        {
            exc.printStackTrace();
            throw new DirectoryXcp(getMessageForNamingException(exc));
        }
        finally
        {
            try
            {
                ctx.close();
            }
            catch(NamingException exc)
            {
                exc.printStackTrace();
            }
        }
    }

    public void setUserPassword(String userId, String userPass, String bindUser, String bindPass)
        throws DirectoryXcp
    {
        // Resolves the id to a DN first and then delegates to the DN form.
        setUserPasswordDN(getUserDN(userId), userPass, bindUser, bindPass);
    }

    public void setUserPasswordDN(String userDN, String userPass, String bindUser, String bindPass)
        throws DirectoryXcp
    {
        // The cast requires the context from bind to be an LdapContext; the password change itself
        // is sent as a ModifyPasswordRequest extended operation.
        LdapContext ldapCtx = (LdapContext)bind(bindUser, bindPass);
        try
        {
            ldapCtx.extendedOperation(new ModifyPasswordRequest(userDN, userPass));
        }
        catch(NamingException exc)
        {
            exc.printStackTrace();
            throw new DirectoryXcp(getMessageForNamingException(exc));
        }
        finally
        {
            try
            {
                ldapCtx.close();
            }
            catch(NamingException exc)
            {
                exc.printStackTrace();
            }
        }
    }

    public void changeUserPassword(String userId, String oldUserPass, String newUserPass)
        throws DirectoryXcp
    {
        // The user binds with their own id and old password, so a wrong old password fails inside
        // bind before any change is sent.
        setUserPassword(userId, newUserPass, userId, oldUserPass);
    }

    /**
     * The bind with the user's own credentials is the password check; the search that follows only
     * gathers attributes for the returned principal.
     */
    public PrincipalImpl authenticateUser(String userId, String userPass)
        throws DirectoryXcp
    {
        DirContext ctx = bind(userId, userPass);
        try
        {
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(_searchScope);
            // Asks for the id attribute, the name attribute, the display attribute if set, and any
            // extra attributes, so all of them can be attached to the principal.
            HashSet attribs = new HashSet();
            attribs.add(_userAttr);
            attribs.add(_userNameAttr);
            if(_displayUserAttr != null)
                attribs.add(_displayUserAttr);
            if(_extraAttribs != null)
                attribs.addAll(_extraAttribs);
            searchControls.setReturningAttributes((String[])attribs.toArray(new String[0]));
            String filterString = "(" + _userAttr + "=" + escapeFilterValue(userId) + ")";
            NamingEnumeration searchResults = ctx.search(_usersBaseDN, filterString, searchControls);
            // An entry that cannot be found after a successful bind is reported exactly like a
            // wrong password.
            if(!searchResults.hasMore())
            {
                searchResults.close();
                throw new AccessDeniedXcp("invalid credentials");
            }
            SearchResult res = (SearchResult)searchResults.next();
            searchResults.close();
            String userDN = res.getName() + "," + _usersBaseDN;
            Attributes matchAttrs = res.getAttributes();
            // The id shown on the principal is taken from the display attribute when one is
            // configured, otherwise from _userAttr. Only the first value of a multi-valued
            // attribute is used, and a missing attribute gives "".
            String userIdAlias = _userAttr;
            if(_displayUserAttr != null)
                userIdAlias = _displayUserAttr;
            Attribute userIdAttr = matchAttrs.get(userIdAlias);
            String dispId = "";
            if(userIdAttr != null)
                dispId = (String)userIdAttr.get();
            Attribute userNameAttr = matchAttrs.get(_userNameAttr);
            String userName = "";
            if(userNameAttr != null)
                userName = (String)userNameAttr.get();
            ctx.close();
            LDAPPrincipalImpl authPrincipal = new LDAPPrincipalImpl(userDN, dispId, userName);
            // Every attribute returned, extras included, is attached to the principal.
            authPrincipal.setExtraAttributes(matchAttrs);
            return authPrincipal;
        }
        catch(NoPermissionException exc)
        {
            throw new AccessDeniedXcp("no permission");
        }
        catch(NamingException exc)
        {
            throw getDirectoryXcpForNamingException(exc);
        }
        finally
        {
            try
            {
                ctx.close();
            }
            catch(NamingException exc)
            {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Checks the exception's explanation text before falling back to a generic DirectoryXcp that
     * carries the stack-trace text; a null explanation always takes the fallback.
     */
    public DirectoryXcp getDirectoryXcpForNamingException(NamingException exc)
    {
        String explanation = exc.getExplanation();
        // these directory diagnostic codes are reported as a permission failure
        if(explanation != null && (explanation.indexOf("DSID-0C090627") >= 0 || explanation.indexOf("DSID-0C0906DD") >= 0))
            return new AccessDeniedXcp("no permission");
        else
            return new DirectoryXcp(getMessageForNamingException(exc));
    }

    /**
     * Searches with userType "all" and userId set to the name, so both users and groups are
     * searched. The search must give exactly one hit: a user and a group with the same name count
     * as two and raise DirectoryXcp.
     */
    public PrincipalImpl getPrincipal(String name, String bindUser, String bindPass)
        throws DirectoryXcp, PrincipalNotFoundXcp
    {
        SearchFilter sf = new SearchFilter();
        sf.put("userType", "all");
        sf.put("userId", name);
        Enumeration principals = getPrincipals(sf, bindUser, bindPass);
        if(principals.hasMoreElements())
        {
            PrincipalImpl result = (PrincipalImpl)principals.nextElement();
            if(principals.hasMoreElements())
                throw new DirectoryXcp("found two or more Principals with the same name: " + name);
            else
                return result;
        } else
        {
            throw new PrincipalNotFoundXcp(name);
        }
    }

    /**
     * userType defaults to "all". "individual" searches only users and "group" searches only
     * groups; any other value runs no search and gives an empty enumeration. Individuals come
     * before groups in the result.
     */
    public Enumeration getPrincipals(SearchFilter filter, String bindUser, String bindPass)
        throws DirectoryXcp
    {
        DirContext ctx = bind(bindUser, bindPass);
        Vector results = new Vector();
        String userType = "all";
        if(filter.containsKey("userType"))
            userType = filter.get("userType");
        try
        {
            if(userType.equals("all") || userType.equals("individual"))
            {
                Vector individuals = getIndividuals(ctx, filter);
                // Individual and group results are capped by a search count limit of
                // _maxResults+1, so more than _maxResults hits is overflow and throws
                // TooManyResultsXcp with the partial list. Because individuals are checked first,
                // an overflow there skips the group search entirely.
                if(individuals.size() > _maxResults)
                    throw new TooManyResultsXcp(individuals);
                results.addAll(individuals);
            }
            if(userType.equals("all") || userType.equals("group"))
            {
                // The cap applies to each kind on its own, so with a cap of 500 up to 1000
                // combined results can be returned.
                Vector groups = getGroups(ctx, filter);
                if(groups.size() > _maxResults)
                    throw new TooManyResultsXcp(groups);
                results.addAll(groups);
            }
        }
        catch(NoPermissionException exc)
        {
            throw new AccessDeniedXcp("no permission");
        }
        catch(NamingException exc)
        {
            throw getDirectoryXcpForNamingException(exc);
        }
        finally
        {
            try
            {
                ctx.close();
            }
            catch(NamingException exc)
            {
                exc.printStackTrace();
            }
        }
        // The enumeration walks a Vector built while the context was open, so it stays usable
        // after the context is closed.
        return results.elements();
    }

    public SearchFilterInfo getSearchFilterInfo()
    {
        return _searchFilterInfo;
    }

    /**
     * Looks up the group by its name in the directory and asks the returned object about
     * membership; that object is cast to Group. Any naming error, including an unreachable server,
     * is reported as the group not being found.
     */
    public boolean isMemberOf(Principal user, Group group, String bindUser, String bindPass)
        throws DirectoryXcp, PrincipalNotFoundXcp
    {
        DirContext ctx = bind(bindUser, bindPass);
        try
        {
            Group dirGroup = (Group)ctx.lookup(group.getName());
            return dirGroup.isMember(user);
        }
        catch(NamingException exc)
        {
            throw new PrincipalNotFoundXcp(group.getName());
        }
        finally
        {
            try
            {
                ctx.close();
            }
            catch(NamingException exc)
            {
                exc.printStackTrace();
            }
        }
    }

    public Principal getPrincipalByDN(String dn, String bindUser, String bindPass)
        throws DirectoryXcp, NamingException
    {
        // Naming errors propagate unwrapped. An entry without _userAttr gives a DirectoryXcp.
        DirContext ctx = bind(bindUser, bindPass);
        try
        {
            // Only _userNameAttribs are requested. The id is the first value of _userAttr, and the
            // name defaults to "" when the entry has no name attribute.
            Attributes attrs = ctx.getAttributes(dn, (String[])_userNameAttribs.toArray(new String[0]));
            Attribute userIdAttr = attrs.get(_userAttr);
            String userId = userIdAttr == null ? null : (String)userIdAttr.get();
            Attribute userNameAttr = attrs.get(_userNameAttr);
            String userName = "";
            if(userNameAttr != null)
                userName = (String)userNameAttr.get();
            if(userId == null)
            {
                throw new DirectoryXcp("Could not get attribute " + _userAttr + " for " + dn);
            } else
            {
                return new LDAPPrincipalImpl(dn, userId, userName);
            }
        }
        finally
        {
            try
            {
                ctx.close();
            }
            catch(NamingException exc)
            {
                exc.printStackTrace();
            }
        }
    }


    /**
     * The filter ANDs the presence of _userAttr with whatever clause LDAPHelper builds from the
     * search filter over _userNameAttribs. The count limit of _maxResults+1 (501 for a cap of 500)
     * lets one extra hit through so the caller can detect overflow.
     */
    private Vector getIndividuals(DirContext ctx, SearchFilter filter)
        throws NamingException
    {
        Vector results = new Vector();
        SearchControls constraints = new SearchControls();
        constraints.setSearchScope(_searchScope);
        HashSet attribs = new HashSet(_userNameAttribs);
        if(_displayUserAttr != null)
            attribs.add(_displayUserAttr);
        constraints.setReturningAttributes((String[])attribs.toArray(new String[0]));
        // Requiring _userAttr=* keeps out entries that have no user id attribute.
        String filterString = "(&(" + _userAttr + "=*)" + LDAPHelper.toRFC2254FilterString(filter, _userNameAttribs) + ")";
        constraints.setCountLimit(_maxResults + 1L);
        NamingEnumeration result = ctx.search(_usersBaseDN, filterString, constraints);
        while(result.hasMoreElements()) // ends at the count limit without the SizeLimitExceededException that hasMore() throws there
        {
            SearchResult res = (SearchResult)result.next();
            String userDN = res.getName() + "," + _usersBaseDN;
            Attributes matchAttrs = res.getAttributes();
            Attribute userIdAttr = matchAttrs.get(_userAttr);
            String userId = "";
            if(userIdAttr != null)
                userId = (String)userIdAttr.get();
            Attribute userNameAttr = matchAttrs.get(_userNameAttr);
            String userName = "";
            if(userNameAttr != null)
                userName = (String)userNameAttr.get();
            LDAPPrincipalImpl principal = new LDAPPrincipalImpl(userDN, userId, userName);
            // With a display attribute configured, a missing value sets the display id to "";
            // without one the display id is left alone.
            if(_displayUserAttr != null)
            {
                Attribute dispUserIdAttr = matchAttrs.get(_displayUserAttr);
                if(dispUserIdAttr != null)
                    principal.setDisplayUserId((String)dispUserIdAttr.get());
                else
                    principal.setDisplayUserId("");
            }
            results.add(principal);
        }
        result.close();
        return results;
    }

    /**
     * A null groups base DN gives an empty list without searching. Objects are returned with each
     * result, and results whose object is null or not a Group are skipped without counting as
     * errors.
     */
    private Vector getGroups(DirContext ctx, SearchFilter filter)
        throws NamingException
    {
        Vector results = new Vector();
        if(_groupsBaseDN == null)
            return results;
        SearchControls constraints = new SearchControls();
        constraints.setSearchScope(_searchScope);
        constraints.setReturningObjFlag(true);
        constraints.setReturningAttributes((String[])_groupNameAttribs.toArray(new String[0]));
        constraints.setCountLimit(_maxResults + 1L);
        String filterString = "(&(" + _groupAttr + "=*)" + LDAPHelper.toRFC2254FilterString(filter, _groupNameAttribs) + ")";
        try
        {
            NamingEnumeration result = ctx.search(_groupsBaseDN, filterString, constraints);
            while(result.hasMoreElements()) // ends at the count limit without the SizeLimitExceededException that hasMore() throws there
            {
                SearchResult res = (SearchResult)result.next();
                if(res.getObject() == null || !(res.getObject() instanceof Group))
                    continue;
                // The group name is the first value of _groupAttr, which is requested through
                // _groupNameAttribs.
                String groupName = (String)res.getAttributes().get(_groupAttr).get();
                LDAPGroupImpl gp = new LDAPGroupImpl((Group)res.getObject(), groupName);
                results.add(gp);
            }
            result.close();
        }
        catch(NameNotFoundException exc)
        {
            // A missing groups base becomes an empty list with a note on standard output, so user
            // searches still succeed.
            System.out.println("LDAPUserDirectory.getGroups() : NameNotFoundException (this may occur if the LDAP directory has no groups), message: " + exc.getMessage());
        }
        return results;
    }

    /**
     * Set once from a system property in the constructor; it only turns on trace output.
     */
    private boolean _debug = false;

    /**
     * Turns a user id or DN into a bind name and opens a context. The pair guest/guest binds
     * anonymously with a null name and password. Otherwise the user is treated as a DN when '=' is
     * at index 1 or later and the first ',' comes at least two places after it: "uid=a,ou=p" has
     * '=' at 3 and ',' at 5, so it is a DN; "a=,b" and "a,b=c" are not.
     */
    private DirContext bind(String bindUser, String bindPass)
        throws DirectoryXcp
    {
        String bindName = null;
        boolean isDN = false;
        if(bindUser != null && bindUser.equals("guest") && bindPass != null && bindPass.equals("guest"))
        {
            bindName = null;
            bindPass = null;
        } else
        {
            int eqIndex = bindUser.indexOf('=');
            isDN = eqIndex > 0 && bindUser.indexOf(',') > eqIndex + 1;
            if(_debug)
                System.out.println("case 0: bindPlain? " + _bindPlain);
            // Once _bindPlain has been set, every later name is bound as given and getUserDN is
            // skipped.
            if(_bindPlain || isDN)
            {
                if(_debug)
                    System.out.println("case 1: bindPlain or isDN");
                bindName = bindUser;
            } else
            if(bindUser != null)
            {
                if(_debug)
                    System.out.println("case 2: getUserDN");
                bindName = getUserDN(bindUser);
            }
        }
        if(_debug)
            System.out.println("trying first bind with " + bindName);
        try
        {
            // Authentication and invalid-name failures fall through to the retry logic below;
            // every other naming error ends the call with a mapped exception.
            DirContext ctx = LDAPHelper.bind(_ldapUrl, bindName, bindPass, _contextFactory);
            // Only a bind with a name counts as success; an anonymous bind leaves the flag
            // unchanged.
            if(bindName != null)
                _bindSucceeded = true;
            return ctx;
        }
        catch(AuthenticationException exc)
        {
            if(_debug)
                exc.printStackTrace();
        }
        catch(InvalidNameException exc)
        {
            if(_debug)
                exc.printStackTrace();
        }
        catch(AuthenticationNotSupportedException exc)
        {
            if(_debug)
                exc.printStackTrace();
            throw new AccessDeniedXcp("anonymous bind is not allowed");
        }
        catch(OperationNotSupportedException exc)
        {
            if(_debug)
                exc.printStackTrace();
            throw new AccessDeniedXcp("unauthenticated bind is not allowed");
        }
        catch(NoPermissionException exc)
        {
            if(_debug)
                exc.printStackTrace();
            throw new AccessDeniedXcp("no permission");
        }
        catch(NamingException exc)
        {
            if(_debug)
                exc.printStackTrace();
            throw new DirectoryXcp(getMessageForNamingException(exc));
        }
        // No retry is made for an anonymous bind, for a DN given directly, or once any named bind
        // has succeeded earlier on this instance; all three cases end as invalid credentials.
        if(bindName == null || _bindSucceeded || isDN)
        {
            throw new AccessDeniedXcp("invalid credentials");
        } else
        {
            // retry with the plain user name; on success keep binding that way
            try
            {
                if(_debug)
                    System.out.println("trying second bind with " + bindUser);
                // The second try binds with the raw user name. On success, _bindPlain makes later
                // binds use raw names directly, and every failure here collapses to invalid
                // credentials.
                DirContext ctx = LDAPHelper.bind(_ldapUrl, bindUser, bindPass, _contextFactory);
                _bindPlain = true;
                _bindSucceeded = true;
                return ctx;
            }
            catch(NamingException exc)
            {
                if(_debug)
                    exc.printStackTrace();
            }
            throw new AccessDeniedXcp("invalid credentials");
        }
    }

    /**
     * Set once an anonymous DN lookup has returned a result; after that, a lookup failure no
     * longer turns lookups off.
     */
    private boolean _lookupUserDNSucceeded = false;

    /**
     * Starts from the default DN _userAttr=escaped id under _usersBaseDN. While lookups are
     * enabled, it binds anonymously, searches the subtree for the id, and returns the first hit's
     * name with the base appended. It falls back to the default when there is no hit or an error
     * occurs.
     */
    public String getUserDN(String userId)
    {
        String retDN = _userAttr + "=" + escapeDNValue(userId) + "," + _usersBaseDN;
        String baseDN = _usersBaseDN;
        if(_debug)
            System.out.println("getUserDN: looking up? " + _lookupUserDN);
        if(_lookupUserDN)
        {
            if(_debug)
                System.out.println("getUserDN for " + userId);
            DirContext guestContext = null;
            try
            {
                guestContext = LDAPHelper.bind(_ldapUrl, null, null, _contextFactory);
                String filter = "(&(" + _userAttr + "=" + escapeFilterValue(userId) + "))";
                SearchControls constraints = new SearchControls();
                constraints.setReturningObjFlag(false);
                // Always searches the whole subtree, whatever _searchScope is set to.
                constraints.setSearchScope(SUBTREE_SCOPE);
                NamingEnumeration result = guestContext.search(baseDN, filter, constraints);
                if(result.hasMore()) 
                {
                    SearchResult res = (SearchResult)result.next();
                    result.close();
                    _lookupUserDNSucceeded = true;
                    if(_debug)
                        System.out.println("getUserDN got result: " + res.getName());
                    return res.getName() + "," + baseDN;
                }
                if(_debug)
                    System.out.println("No results found");
            }
            catch(CommunicationException exc)
            {
                exc.printStackTrace();
            }
            catch(ServiceUnavailableException exc)
            {
                exc.printStackTrace();
            }
            catch(NamingException exc)
            {
                // Any other naming error turns lookups off for the rest of this instance's life,
                // unless a lookup has succeeded before.
                if(_lookupUserDNSucceeded)
                {
                    System.err.println("LDAPUserDirectory: unable to lookup user DN with anonymous access, lookup is still enabled since successful before");
                } else
                {
                    _lookupUserDN = false;
                    System.err.println("LDAPUserDirectory: unable to lookup user DN with anonymous access, lookup is now disabled");
                    exc.printStackTrace();
                }
            }
            finally
            {
                if(guestContext != null)
                    try
                    {
                        guestContext.close();
                    }
                    catch(NamingException exc)
                    {
                        exc.printStackTrace();
                    }
            }
        }
        if(_debug)
            System.out.println("getUserDN: returning default");
        return retDN;
    }

    // escapes the characters that are special in an attribute value of a distinguished name
    private static String escapeDNValue(String value)
    {
        if(value == null)
            return null;
        return Rdn.escapeValue(value);
    }

    // escapes the characters that are special in an LDAP search filter value
    private static String escapeFilterValue(String value)
    {
        // Replaces each special character with a backslash and its two-digit hex code, so "a*b"
        // becomes "a\2ab" and cannot act as a wildcard. Other characters are copied unchanged.
        if(value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch(c)
            {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * These values match the JNDI SearchControls scope constants, so they can be passed straight
     * to setSearchScope.
     */
    public static final int SUBTREE_SCOPE = 2;
    public static final int ONELEVEL_SCOPE = 1;
    public static final int OBJECT_SCOPE = 0;
    private String _ldapUrl;
    private String _usersBaseDN;
    private String _groupsBaseDN;
    private int _searchScope;
    private String _userAttr;
    private String _createUserAttr;
    private String _createUserBaseDN;
    private String _displayUserAttr;
    private String _groupAttr;
    private Set<String> _extraAttribs;

    /**
     * Starts enabled; getUserDN may turn it off after an anonymous lookup fails.
     */
    private boolean _lookupUserDN = true;

    /**
     * The message is the full generic stack-trace text of the exception, not just its message.
     */
    public static String getMessageForNamingException(NamingException exc)
    {
        return GenericXcp.getGenericStackTrace(exc);
    }

    /**
     * Fixed name attribute used for both users and groups; no constructor argument changes it.
     */
    private String _userNameAttr = "cn";
    private String _groupNameAttr = "cn";
    private LDAPSearchFilterInfo _searchFilterInfo;
    /**
     * Set after the raw user name binds on retry; from then on bind skips DN resolution.
     */
    private boolean _bindPlain;
    /**
     * Set by the first successful named bind; afterwards a failed bind is not retried with the raw
     * name.
     */
    private boolean _bindSucceeded;
    private HashSet _userNameAttribs;
    private HashSet _groupNameAttribs;
    /**
     * Passed to every LDAPHelper.bind call. It stays null when the SSLInitialContextFactory
     * constructor throws and the protocol is neither ssl nor tls.
     */
    private InitialContextFactory _contextFactory;
    /**
     * Cap on results for each kind of principal; getPrincipals raises TooManyResultsXcp when a
     * search returns more than this.
     */
    private int _maxResults = 500;

}
