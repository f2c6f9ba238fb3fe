/*
 * Tests LDAPUserDirectory against an in-memory LDAP server that listens on loopback and is shared
 * by every test in the class. Before each test the server's data is reloaded from the LDIF text,
 * which wipes earlier changes, and a client is built over the people and groups branches with a
 * result limit of 10. The admin identity exists only as extra bind credentials in the server
 * config. The tests cover authentication and lookup, a user's full life cycle, searches with group
 * membership, SSL and TLS with a missing key store, and connections left open by getPrincipalByDN.
 */
package nlk.acl.directory.ldap;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import nlk.acl.Group;
import nlk.acl.PrincipalImpl;
import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.DirectoryXcp;
import nlk.acl.directory.PrincipalNotFoundXcp;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.TooManyResultsXcp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

public class LDAPUserDirectoryTest
{
    /**
     * ADMIN is not an entry in the tree; it binds only through the credentials added to the server
     * config.
     */
    static final String BASE = "dc=example,dc=com", PEOPLE = "ou=people," + BASE, ADMIN = "cn=admin," + BASE, ADMIN_PW = "secret";
    /**
     * Entries are separated by blank lines, each parent before its children; alice is a member of
     * staff and bob is not.
     */
    static final String LDIF = String.join("\n",
        "dn: " + BASE, "objectClass: domain", "dc: example", "",
        "dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people", "",
        "dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups", "",
        "dn: uid=alice," + PEOPLE, "objectClass: inetOrgPerson", "uid: alice", "cn: Alice Smith", "sn: Smith", "userPassword: alicepw", "",
        "dn: uid=bob," + PEOPLE, "objectClass: inetOrgPerson", "uid: bob", "cn: Bob Jones", "sn: Jones", "userPassword: bobpw", "",
        "dn: cn=staff,ou=groups," + BASE, "objectClass: groupOfNames", "cn: staff", "member: uid=alice," + PEOPLE, "");

    static InMemoryDirectoryServer server;
    LDAPUserDirectory dir;

    @BeforeClass
    public static void startServer() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials(ADMIN, ADMIN_PW);
        // Port 0 lets the system choose a free port, read back through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.startListening();
    }

    @AfterClass
    public static void stopServer()
    {
        // The true argument also closes connections still open.
        server.shutDown(true);
    }

    @Before
    public void setUp() throws Exception
    {
        // The true argument clears all data before importing, so users a test created or added are
        // gone.
        server.importFromLDIF(true, new LDIFReader(new ByteArrayInputStream(LDIF.getBytes(StandardCharsets.UTF_8))));
        dir = directory(10);
    }

    LDAPUserDirectory directory(int maxResults)
    {
        // maxResults caps how many principals a search may return, as directory(2) shows.
        return new LDAPUserDirectory("127.0.0.1", server.getListenPort(), "ldap", null, null, null, PEOPLE, "ou=groups," + BASE,
            LDAPUserDirectory.SUBTREE_SCOPE, "uid", "cn", maxResults);
    }

    @Test
    public void authenticateAndLookUp() throws Exception
    {
        // A successful authentication names the principal by its full DN.
        assertEquals("uid=alice," + PEOPLE, dir.authenticateUser("alice", "alicepw").getName());
        assertThrows(AccessDeniedXcp.class, () -> dir.authenticateUser("alice", "wrong"));
        assertThrows(AccessDeniedXcp.class, () -> directory(10).authenticateUser("bob", "wrong"));
        LDAPUserDirectory.LDAPUser bob = dir.lookupUser("bob", ADMIN, ADMIN_PW, Collections.singleton("cn"));
        assertEquals("uid=bob," + PEOPLE, bob.userDN);
        assertEquals("Bob Jones", bob.attribs.get("cn").get());
        assertThrows(PrincipalNotFoundXcp.class, () -> dir.lookupUser("nobody", ADMIN, ADMIN_PW, Collections.singleton("cn")));
        assertThrows(PrincipalNotFoundXcp.class, () -> dir.getPrincipal("nobody", ADMIN, ADMIN_PW));
    }

    @Test
    public void userLifeCycle() throws Exception
    {
        // The true argument makes attribute ids case-insensitive.
        BasicAttributes attrs = new BasicAttributes(true);
        BasicAttribute oc = new BasicAttribute("objectClass");
        oc.add("inetOrgPerson");
        attrs.put(oc);
        attrs.put("cn", "Carol King");
        attrs.put("sn", "King");
        // The new DN is built from the uid and the people base.
        assertEquals("uid=carol," + PEOPLE, dir.createUser("carol", "carolpw", attrs, ADMIN, ADMIN_PW));
        assertEquals("uid=carol," + PEOPLE, dir.authenticateUser("carol", "carolpw").getName());

        dir.modifyUser("carol", ADMIN, ADMIN_PW, new ModificationItem[] {
            new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sn", "Queen"))});
        assertEquals("Queen", dir.lookupUser("carol", ADMIN, ADMIN_PW, Collections.singleton("sn")).attribs.get("sn").get());

        // Setting the password as admin needs no old password, while changing it as the user does,
        // and a wrong old one is denied.
        dir.setUserPassword("carol", "newpw", ADMIN, ADMIN_PW);
        assertThrows(AccessDeniedXcp.class, () -> dir.authenticateUser("carol", "carolpw"));
        dir.changeUserPassword("carol", "newpw", "thirdpw");
        dir.authenticateUser("carol", "thirdpw");
        assertThrows(AccessDeniedXcp.class, () -> dir.changeUserPassword("carol", "newpw", "x"));

        dir.deleteUser("carol", ADMIN, ADMIN_PW);
        assertThrows(PrincipalNotFoundXcp.class, () -> dir.lookupUser("carol", ADMIN, ADMIN_PW, Collections.singleton("cn")));
    }

    @Test
    public void searchAndMembership() throws Exception
    {
        SearchFilter byName = new SearchFilter();
        // "Smith" is alice's surname, not her uid, and she is the only Smith at this point.
        byName.put("userId", "Smith");
        PrincipalImpl alice = (PrincipalImpl)dir.getPrincipals(byName, ADMIN, ADMIN_PW).nextElement();
        assertEquals("uid=alice," + PEOPLE, alice.getName());

        SearchFilter groups = new SearchFilter();
        groups.put("userType", "group");
        Enumeration found = dir.getPrincipals(groups, ADMIN, ADMIN_PW);
        Group staff = (Group)found.nextElement();
        assertFalse(found.hasMoreElements());
        // A group found by name comes back as the same class as the group found by search.
        assertSame(staff.getClass(), dir.getPrincipal("staff", ADMIN, ADMIN_PW).getClass());
        assertTrue(dir.isMemberOf(alice, staff, ADMIN, ADMIN_PW));
        // bob binds as himself, not as admin.
        assertFalse(dir.isMemberOf(dir.authenticateUser("bob", "bobpw"), staff, "bob", "bobpw"));

        // dave has no password; only the count of Smiths matters, and the search runs with alice's
        // credentials.
        server.add("dn: uid=dave," + PEOPLE, "objectClass: inetOrgPerson", "uid: dave", "cn: Dave Smith", "sn: Smith");
        assertEquals(2, Collections.list(dir.getPrincipals(byName, "alice", "alicepw")).size());
        SearchFilter all = new SearchFilter();
        all.put("userType", "individual");
        // alice, bob and dave make 3 individuals, which exceeds a limit of 2.
        assertThrows(TooManyResultsXcp.class, () -> directory(2).getPrincipals(all, ADMIN, ADMIN_PW));
    }

    @Test
    public void sslWithUnreadableKeyStoreDoesNotBindInClear() throws Exception
    {
        String keystore = new File(System.getProperty("java.io.tmpdir"), "no-such-keystore.jks").getPath();
        for(String protocol : new String[] {"ssl", "tls"})
        {
            LDAPUserDirectory secure = new LDAPUserDirectory("127.0.0.1", server.getListenPort(), protocol, keystore, "pw", null, PEOPLE, "ou=groups," + BASE,
                LDAPUserDirectory.SUBTREE_SCOPE, "uid", "cn", 10);
            // Comparing classes requires exactly DirectoryXcp, whereas assertThrows alone would
            // also accept subclasses.
            assertEquals(DirectoryXcp.class, assertThrows(DirectoryXcp.class, () -> secure.authenticateUser("alice", "alicepw")).getClass());
        }
    }

    @Test
    public void getPrincipalByDNClosesItsConnection() throws Exception
    {
        long before = openConnections();
        for(int i = 0; i < 3; i++)
            assertEquals("uid=alice," + PEOPLE, dir.getPrincipalByDN("uid=alice," + PEOPLE, ADMIN, ADMIN_PW).getName());
        // at most as many: connections that earlier tests leave open may be closed by the collector meanwhile
        assertTrue(openConnections() <= before);
    }

    // established client connections to the server, from the system's TCP tables
    static long openConnections() throws Exception
    {
        // The kernel tables write ports as four uppercase hex digits after a colon, so port 389
        // becomes ":0185"; matching the third column, the remote address, counts the client ends
        // of connections to the server. Reading these files requires a system that has
        // /proc/net/tcp and tcp6.
        String port = String.format(":%04X", server.getListenPort());
        long n = 0;
        for(String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
            n += Files.readAllLines(Paths.get(table)).stream().map(l -> l.trim().split("\\s+"))
                .filter(f -> f[2].endsWith(port) && f[3].equals("01")).count();
        return n;
    }
}
