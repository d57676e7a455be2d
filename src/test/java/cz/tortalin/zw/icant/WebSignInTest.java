/*
 * Sends mock requests through the real springSecurityFilterChain bean, built from the two XML
 * contexts that replace the base class's locations. The test tells success from failure by the
 * redirect and the statistics table. An LDAP server starts once for the class with one person,
 * novak, whose LDAP password differs from his database one. A sign-in with that password can
 * therefore succeed only through LDAP. Every successful sign-in must redirect to /main.jsp and
 * leave one type-7 row for diner 1.
 */
package cz.tortalin.zw.icant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.servlet.Filter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The five ways of signing in, through the web application's security filter chain, with an
 * in-memory LDAP server at the ldap.url setting.
 */
@ContextConfiguration(locations = {"classpath:applicationContext.xml", "classpath:security.xml"}, inheritLocations = false)
public class WebSignInTest extends CanteenTestBase {

    // Static because JUnit calls @BeforeClass and @AfterClass methods without an instance.
    private static InMemoryDirectoryServer ldap;

    @Autowired
    @Qualifier("springSecurityFilterChain")
    private Filter filterChain;

    @BeforeClass
    public static void startLdap() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=icanteen,dc=local");
        // Plain LDAP on port 33389; entries are added before startListening, so no client sees a
        // partial tree.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 33389));
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=icanteen,dc=local", "objectClass: domain", "dc: icanteen");
        ldap.add("dn: ou=people,dc=icanteen,dc=local", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=novak,ou=people,dc=icanteen,dc=local", "objectClass: inetOrgPerson", "uid: novak",
                "cn: Jan Novak", "sn: Novak", "userPassword: ldapheslo");
        ldap.startListening();
    }

    @AfterClass
    public static void stopLdap() {
        // true also closes any client connections still open.
        ldap.shutDown(true);
    }

    private MockHttpServletResponse send(String method, String path, String... params) throws Exception {
        return send(request(method, path, params));
    }

    // The params are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
    // missing value.
    private MockHttpServletRequest request(String method, String path, String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        // Spring Security matches paths from the servlet path, which the mock leaves empty unless
        // it is set here.
        request.setServletPath(path);
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        return request;
    }

    private MockHttpServletResponse send(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The MockFilterChain ends the chain, so a request the security filters let through comes
        // back with no redirect.
        filterChain.doFilter(request, response, new MockFilterChain());
        return response;
    }

    private void assertSignedIn(MockHttpServletResponse response) {
        assertEquals("/main.jsp", response.getRedirectedUrl());
        // SUM(count) must be exactly 1; with no row it is null, and unboxing it throws
        // NullPointerException.
        assertEquals(1, (int) jdbc.queryForObject("SELECT SUM(count) FROM rtr_statistics WHERE stravnik_id = 1 AND type = 7", Integer.class));
    }

    @Test
    public void loginForm() throws Exception {
        // A wrong password and the expired dvorak both redirect to the login error page.
        assertEquals("/login.jsp?error=1", send("POST", "/login", "username", "novak", "password", "spatne").getRedirectedUrl());
        assertEquals("/login.jsp?error=1", send("POST", "/login", "username", "dvorak", "password", "heslo").getRedirectedUrl());
        assertSignedIn(send("POST", "/login", "username", "novak", "password", "heslo"));
    }

    @Test
    public void ldap() throws Exception {
        // ldapheslo is not novak's database password "heslo", so this passes only through the LDAP
        // server.
        assertSignedIn(send("POST", "/login", "username", "novak", "password", "ldapheslo"));
    }

    @Test
    public void terminal() throws Exception {
        // The locked chip is sent to the terminal's error page rather than signed in.
        assertEquals("/terminal.jsp?error=1", send("POST", "/terminalLogin", "username", "AABBCCDD", "password", "chipLogin").getRedirectedUrl());
        assertSignedIn(send("POST", "/terminalLogin", "username", "12345678", "password", "chipLogin"));
    }

    @Test
    public void connectedSystem() throws Exception {
        assertSignedIn(send("POST", "/connectedLogin", "username", "E100", "password", "connectedLogin"));
    }

    @Test
    public void singleSignOnHeader() throws Exception {
        // Without the header, the request is redirected to the absolute login URL.
        assertEquals("http://localhost/login.jsp", send("GET", "/main.jsp").getRedirectedUrl());
        MockHttpServletRequest request = request("GET", "/main.jsp");
        request.addHeader("X-Keyshield-User", "novak");
        MockHttpServletResponse response = send(request);
        // With the X-Keyshield-User header the request goes on with no redirect; queryForObject
        // throws unless exactly one type-7 row exists, so this also checks that one sign-in was
        // recorded.
        assertEquals(null, response.getRedirectedUrl());
        assertNotNull(jdbc.queryForObject("SELECT date FROM rtr_statistics WHERE stravnik_id = 1 AND type = 7", Object.class));
    }
}
