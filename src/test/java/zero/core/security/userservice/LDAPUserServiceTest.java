/*
 * Checks that the LDAP-backed user service logs users in and resolves their groups against a real
 * directory server, which is started once for the whole class. The server is seeded with two
 * people and two groups. Each test writes a config map into a fresh global context and lets the
 * user service factory pick the LDAP implementation by its registry type. All three tests then run
 * the same login checks, covering a bind DN built from a pattern plus a base DN, a pattern that
 * names the whole DN, and a search for the user before binding.
 */
package zero.core.security.userservice;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.security.GroupImpl;
import zero.core.security.PrincipalImpl;
import zero.core.security.util.XOREncoder;

/**
 * LDAPUserService through the JDK's LDAP client against an in-memory server on loopback.
 */
public class LDAPUserServiceTest {

    /**
     * Shared by every test: it starts before any of them and shuts down after all of them, so a
     * test must not change its entries.
     */
    private static InMemoryDirectoryServer server;
    private static final String ANN_DN = "uid=ann,ou=people,dc=example,dc=com";

    @BeforeAll
    static void startServer() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        cfg.addAdditionalBindCredentials("cn=reader", "readerpw");
        // Port 0 asks for any free loopback port, which configure reads back through
        // getListenPort, so no fixed port can clash with another process.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        server = new InMemoryDirectoryServer(cfg);
        server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        server.add("dn: " + ANN_DN, "objectClass: inetOrgPerson", "uid: ann", "cn: Ann", "sn: A", "userPassword: secret");
        server.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: B",
                "userPassword: bobpw");
        // ann is a member of both groups and bob only of staff, which is what the expected
        // principal sets in checkLogin depend on.
        server.add("dn: cn=admins,ou=groups,dc=example,dc=com", "objectClass: groupOfUniqueNames", "cn: admins",
                "uniqueMember: " + ANN_DN);
        server.add("dn: cn=staff,ou=groups,dc=example,dc=com", "objectClass: groupOfUniqueNames", "cn: staff",
                "uniqueMember: " + ANN_DN, "uniqueMember: uid=bob,ou=people,dc=example,dc=com");
        server.startListening();
    }

    @AfterAll
    static void stopServer() {
        server.shutDown(true);
    }

    /**
     * Installs a new global context on each call, so settings from an earlier test don't carry
     * over, and returns the LDAP map so a caller can edit it and store it again. With fixed true,
     * an RDN pattern builds the bind DN directly; with false, a search filter is set instead, so
     * the user entry must be found before binding.
     */
    private static Map<String, Object> configure(boolean fixed) {
        GlobalContext.setContext(new Context());
        Map<String, Object> ldap = new HashMap<String, Object>();
        ldap.put("jndiInitialContextFactory", "com.sun.jndi.ldap.LdapCtxFactory");
        ldap.put("jndiProviderUrl", "ldap://127.0.0.1:" + server.getListenPort());
        ldap.put("jndiSecurityAuthentication", "simple");
        ldap.put("jndiSecurityPrincipal", "cn=reader");
        // The reader's bind password is given in XOR-encoded form, so every login here also
        // depends on the service decoding it.
        ldap.put("jndiSecurityCredentials", XOREncoder.encode("readerpw"));
        ldap.put("ldapUserIdBaseDn", "ou=people,dc=example,dc=com");
        if (fixed) {
            ldap.put("ldapUserIdRdnPattern", "uid={0}");
        } else {
            ldap.put("ldapUserIdSearchFilterPattern", "(uid={0})");
        }
        ldap.put("fullBaseDNFilterPattern", "(objectClass=*)");
        ldap.put("ldapUserIdAttributeType", "uid");
        ldap.put("ldapGroupBaseDn", "ou=groups,dc=example,dc=com");
        ldap.put("ldapGroupSearchFilterPattern", "(uniqueMember={0})");
        ldap.put("ldapGroupAttributeType", "cn");
        // Both are stored as Long; 2 is the subtree scope value of JNDI SearchControls, so people
        // and groups below the base DNs are found.
        ldap.put("ldapSearchScope", 2L);
        ldap.put("ldapSearchTimeLimit", 5000L);
        ldap.put("ignoreBaseDN", Boolean.FALSE);
        // The registry type "ldap" makes the factory load the class named under registryImpl/ldap.
        GlobalContext.zput("/config/security/userservice/ldap", ldap);
        GlobalContext.zput("/config/security/userservice/registryType", "ldap");
        GlobalContext.zput("/config/security/userservice/registryImpl/ldap", LDAPUserService.class.getName());
        return ldap;
    }

    /**
     * A good login yields the user principal, carrying the uid and the full DN, plus one group
     * principal for each group whose uniqueMember lists that DN. A wrong password or an unknown
     * user gives an empty set rather than an exception, and getUser resolves bob without any
     * password.
     */
    private static void checkLogin() throws Exception {
        UserService us = UserServiceFactory.getUserService();
        assertTrue(us instanceof LDAPUserService);
        Set<Principal> ps = us.login("ann", "secret");
        assertEquals(Set.of(new PrincipalImpl("ann", ANN_DN), new GroupImpl("admins"), new GroupImpl("staff")), ps);
        assertTrue(us.login("ann", "wrong").isEmpty());
        assertTrue(us.login("nobody", "secret").isEmpty());
        assertEquals(Set.of(new PrincipalImpl("bob", "uid=bob,ou=people,dc=example,dc=com"), new GroupImpl("staff")),
                us.getUser("bob"));
    }

    @Test
    void fixedDnMode() throws Exception {
        configure(true);
        checkLogin();
        // Registers a second implementation so that an override map passed to getUserService can
        // switch the registry type for that one call only.
        GlobalContext.zput("/config/security/userservice/registryImpl/file", FileBasedUserService.class.getName());
        assertTrue(UserServiceFactory.getUserService(Map.of("/config/security/userservice/registryType", "file"))
                instanceof FileBasedUserService, "the registry type of the overrides wins");
    }

    @Test
    void fixedDnModeWithoutUserBaseDn() throws Exception {
        // the pattern names the whole DN
        Map<String, Object> ldap = configure(true);
        // With the base DN removed, the pattern alone must yield the full bind DN.
        ldap.remove("ldapUserIdBaseDn");
        ldap.put("ldapUserIdRdnPattern", "uid={0},ou=people,dc=example,dc=com");
        GlobalContext.zput("/config/security/userservice/ldap", ldap);
        checkLogin();
        // In this mode getUser also accepts a full DN, and the returned principal still carries
        // the plain uid "bob".
        assertEquals(Set.of(new PrincipalImpl("bob", "uid=bob,ou=people,dc=example,dc=com"), new GroupImpl("staff")),
                UserServiceFactory.getUserService().getUser("uid=bob,ou=people,dc=example,dc=com"));
    }

    @Test
    void searchThenBindMode() throws Exception {
        // With the search filter, the service first finds ann's DN under the base DN as the
        // reader, then binds as ann with her password.
        configure(false);
        checkLogin();
    }
}
