package nlk.acl.directory.ldap;

import java.util.HashSet;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.spi.InitialContextFactory;

import nlk.acl.directory.SearchFilter;

/**
 * Binds to an LDAP server through JNDI and turns search filters into LDAP filter strings.
 */
public class LDAPHelper
{

    /**
     * Binds to the server at url as user (a DN, or null for an anonymous bind) and returns the
     * context, an LdapContext. The context is made by factory, or by the JDK's LDAP context
     * factory when factory is null. Group entries come back from it as Groups (LDAPGroupFactory).
     */
    public static DirContext bind(String url, String user, String pass, InitialContextFactory factory)
        throws NamingException
    {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        // Also passed to factory when one is given.
        env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
        env.put(Context.PROVIDER_URL, url);
        // Makes lookups and searches return group entries as Groups.
        env.put(Context.OBJECT_FACTORIES, LDAPGroupFactory.class.getName());
        if(user == null)
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        else
        {
            // A simple bind sends pass as given; a null pass leaves the credentials out of the
            // environment.
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, user);
            if(pass != null)
                env.put(Context.SECURITY_CREDENTIALS, pass);
        }
        if(factory != null)
            return (DirContext)factory.getInitialContext(env);
        // No connection request controls.
        return new InitialLdapContext(env, null);
    }

    /**
     * Returns the filter's "userId" as an RFC 2254 filter that matches it, as a value, in any of
     * nameAttribs: "(|(uid=bob)(cn=bob)(sn=bob))". Without a "userId" it returns "", no
     * condition.
     */
    public static String toRFC2254FilterString(SearchFilter filter, HashSet nameAttribs)
    {
        // Absent userId gives no condition.
        if(!filter.containsKey("userId"))
            return "";
        String value = escapeValue(filter.get("userId"));
        StringBuilder sb = new StringBuilder("(|");
        // HashSet order is unspecified, so the order of the terms can vary; which entries match
        // does not. An empty set gives "(|)".
        for(Object attr : nameAttribs)
            sb.append('(').append(attr).append('=').append(value).append(')');
        return sb.append(')').toString();
    }

    // a backslash and two hex digits for each character special in a filter value (RFC 2254)
    private static String escapeValue(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // Example: "a*b" becomes "a\2ab"; every escaped character is below 0x100, so two hex
            // digits suffice.
            if(c == '\\' || c == '*' || c == '(' || c == ')' || c == '\0')
                sb.append(String.format("\\%02x", (int)c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private static final String LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
}
