/*
 * Stand-in for us.ihmc.net.ssl.SSLInitialContextFactory of the maker's us.ihmc network library
 * (not served by any registry): a JNDI context factory that hands on to the JDK's LDAP context
 * factory (com.sun.jndi.ldap.LdapCtxFactory) and secures the connections to the provider URLs
 * added to it, with "ssl" (LDAP over SSL/TLS from the start) or "tls" (StartTLS, then the bind),
 * using the key store (client key) and trust store given; other connections stay plain.
 */
package us.ihmc.net.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLInitialContextFactory implements InitialContextFactory
{

    /**
     * keyStore (may be null) holds the client key, trustStore (may be null: the JDK's) the
     * certificates to trust; the one password opens both. protocol is "ssl", "tls" or another
     * (plain) value.
     */
    public SSLInitialContextFactory(String keyStore, String keyStorePass, String trustStore, String protocol)
        throws GeneralSecurityException, IOException
    {
        char[] pass = keyStorePass == null ? null : keyStorePass.toCharArray();
        KeyManager[] keyManagers = null;
        if(keyStore != null)
        {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(loadKeyStore(keyStore, pass), pass);
            keyManagers = kmf.getKeyManagers();
        }
        TrustManager[] trustManagers = null;
        if(trustStore != null)
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(loadKeyStore(trustStore, pass));
            trustManagers = tmf.getTrustManagers();
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, trustManagers, null);
        _socketFactory = sslContext.getSocketFactory();
        _protocol = protocol;
    }

    /** Connections to url are secured with this factory's protocol. */
    public void addProviderURL(String url)
    {
        _providerURLs.add(url);
    }

    public Context getInitialContext(Hashtable<?, ?> environment)
        throws NamingException
    {
        Hashtable<Object, Object> env = new Hashtable<Object, Object>(environment);
        env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
        boolean secure = _providerURLs.contains(env.get(Context.PROVIDER_URL));
        if(secure && "ssl".equals(_protocol))
        {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            env.put(SOCKET_FACTORY, SocketFactoryHolder.class.getName());
            _current.set(_socketFactory);
            try
            {
                return NamingManager.getInitialContext(env);
            }
            finally
            {
                _current.remove();
            }
        }
        if(secure && "tls".equals(_protocol))
            return startTLS(env);
        return NamingManager.getInitialContext(env);
    }

    // connects without binding, negotiates TLS, then binds over the secured connection
    private Context startTLS(Hashtable<Object, Object> env)
        throws NamingException
    {
        Object auth = env.remove(Context.SECURITY_AUTHENTICATION);
        Object principal = env.remove(Context.SECURITY_PRINCIPAL);
        Object credentials = env.remove(Context.SECURITY_CREDENTIALS);
        env.put(Context.SECURITY_AUTHENTICATION, "none");
        LdapContext ctx = (LdapContext)NamingManager.getInitialContext(env);
        try
        {
            StartTlsResponse tls = (StartTlsResponse)ctx.extendedOperation(new StartTlsRequest());
            tls.negotiate(_socketFactory);
            if(auth != null)
                ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, auth);
            if(principal != null)
                ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
            if(credentials != null)
                ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, credentials);
            // binds again on the same connection, so wrong credentials fail here
            ctx.reconnect(null);
            return ctx;
        }
        catch(IOException exc)
        {
            ctx.close();
            NamingException ne = new NamingException("StartTLS negotiation failed: " + exc.getMessage());
            ne.setRootCause(exc);
            throw ne;
        }
        catch(NamingException exc)
        {
            ctx.close();
            throw exc;
        }
    }

    private static KeyStore loadKeyStore(String path, char[] pass)
        throws GeneralSecurityException, IOException
    {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try(InputStream in = new FileInputStream(path))
        {
            ks.load(in, pass);
        }
        return ks;
    }

    /**
     * The JDK's LDAP provider takes its socket factory by class name and calls its static
     * getDefault(); this hands it the factory of the context being made on this thread.
     */
    public static class SocketFactoryHolder
    {

        public static SocketFactory getDefault()
        {
            return _current.get();
        }
    }

    private static final String LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    private static final String SOCKET_FACTORY = "java.naming.ldap.factory.socket";
    private static final ThreadLocal<SSLSocketFactory> _current = new ThreadLocal<SSLSocketFactory>();
    private SSLSocketFactory _socketFactory;
    private String _protocol;
    private HashSet<String> _providerURLs = new HashSet<String>();
}
