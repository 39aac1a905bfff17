package zero.core.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.TestApp;
import zero.core.context.GlobalContext;
import zero.core.security.encryption.SecretToken;
import zero.core.security.token.LocalTokenUtils;
import zero.core.security.util.RoleMapper;

/**
 * Security rules of an app served by the real server: users ann (group admins) and bob (group
 * staff, role managers), one rule per authentication type.
 */
public class SecurityTest {

    @TempDir
    static File dir;
    static TestApp app;

    static String rule(String conditions, String instanceData) {
        return "{\"events\": \"secure\", \"handler\": \"zero.core.security.SecurityHandler.class\", \"conditions\": \""
                + conditions + "\", \"instanceData\": " + instanceData + "},\n";
    }

    @BeforeAll
    static void start() throws Exception {
        app = new TestApp(dir, "/config/security/secretKey = \"" + Base64.getEncoder().encodeToString(new byte[16]) + "\"\n"
                + "/config/security/formLoginPage = \"/login\"\n"
                + "/config/security/roles = {\"managers\": {\"users\": [\"bob\"]}, \"staffers\": {\"groups\": [\"staff\"]}}\n"
                + "/config/handlers += [\n"
                + rule("/request/path =~ /basic/.*", "{\"authType\": \"Basic\"}")
                + rule("/request/path =~ /admin/.*", "{\"authType\": \"Basic\", \"groups\": [\"admins\"]}")
                + rule("/request/path =~ /mgr/.*", "{\"authType\": \"Basic\", \"roles\": [\"managers\"]}")
                + rule("/request/path =~ /csrf/.*", "{\"authType\": \"Basic\", \"csrfProtect\": true}")
                + rule("/request/path =~ /form/.*", "{\"authType\": \"Form\"}")
                + rule("/request/path == /login", "{\"authType\": \"FormLogin\"}")
                + rule("/request/path == /logout", "{\"authType\": \"Logout\"}")
                + rule("/request/path =~ /sso/.*", "{\"authType\": \"SSO\"}")
                + rule("/request/path == /ssologin", "{\"authType\": \"SSOLogin\"}")
                + rule("/request/path =~ /tai/.*", "{\"authType\": \"TAI\", \"groups\": [\"admins\"]}")
                + "{\"events\": \"TAIValidateRequest\", \"handler\": \"zero.core.security.SecurityTest$Handler.class\","
                + " \"conditions\": \"/request/headers/in/X-Trusted-User\"},\n"
                + "{\"events\": [\"GET\", \"POST\"], \"handler\": \"zero.core.security.SecurityTest$Handler.class\"}\n"
                + "]\n");
        app.write("config/zero.users", "ann:" + md5("pw") + ":admins\nbob:" + md5("pw2") + ":staff\n");
        app.start();
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    /** The app's page (answers with the user in X-User) and trust association handler. */
    public static class Handler {
        public void onGET() {
            GlobalContext.zput("/request/headers/out/X-User", GlobalContext.zget("/request/subject/remoteUser", "-"));
            String link = GlobalContext.zget("/request/params/link", null);
            if (link != null) {
                GlobalContext.zput("/request/headers/out/X-Link", CSRFProtector.getProtectedUri(link));
            }
        }

        public void onPOST() {
            onGET();
        }

        public void onTAIValidateRequest() {
            Set<Principal> principals = new HashSet<Principal>();
            principals.add(new PrincipalImpl((String) GlobalContext.zget("/request/headers/in/X-Trusted-User")));
            GlobalContext.zput("/event/taiValidatedSetOfPrincipals", principals);
        }
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String basic(String user, String pw) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pw).getBytes(StandardCharsets.UTF_8));
    }

    static class Resp {
        int status;
        HttpURLConnection c;
        /** Set-Cookie values by cookie name ("value; Path=/..."). */
        Map<String, String> cookies = new HashMap<String, String>();

        String header(String name) {
            return c.getHeaderField(name);
        }

        /** name=value of the cookies set, for a Cookie header. */
        String jar() {
            List<String> l = new ArrayList<String>();
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                l.add(e.getKey() + "=" + e.getValue().split(";")[0]);
            }
            return String.join("; ", l);
        }
    }

    /** headers: name, value pairs; a "body" pair is sent as form data, a "json" pair as JSON. */
    static Resp send(String method, String path, String... headers) throws Exception {
        byte[] body = null;
        for (int i = 0; i < headers.length; i += 2) {
            if (headers[i].equals("body") || headers[i].equals("json")) {
                body = headers[i + 1].getBytes(StandardCharsets.UTF_8);
                headers[i + 1] = headers[i].equals("json") ? "application/json" : "application/x-www-form-urlencoded";
                headers[i] = "Content-Type";
            }
        }
        HttpURLConnection c = app.send(method, path, body, headers);
        Resp r = new Resp();
        r.c = c;
        r.status = c.getResponseCode();
        List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
        if (setCookies != null) {
            for (String sc : setCookies) {
                r.cookies.put(sc.substring(0, sc.indexOf('=')), sc.substring(sc.indexOf('=') + 1));
            }
        }
        return r;
    }

    @Test
    void basicChallengesThenLogsInAndAcceptsTheToken() throws Exception {
        Resp r = send("GET", "/basic/a");
        assertEquals(401, r.status);
        assertEquals("Basic realm=\"Secure Area\"", r.header("WWW-Authenticate"));
        assertEquals(401, send("GET", "/basic/a", "Authorization", basic("ann", "wrong")).status);

        assertEquals(200, send("GET", "/basic/a", "authorization", basic("ann", "pw")).status, "a name in another case");
        r = send("GET", "/basic/a", "Authorization", basic("ann", "pw"));
        assertEquals(200, r.status);
        assertEquals("ann", r.header("X-User"));
        assertNotNull(r.cookies.get("SimpleToken"));

        Resp again = send("GET", "/basic/a", "Cookie", r.jar());
        assertEquals(200, again.status);
        assertEquals("ann", again.header("X-User"));
        assertEquals(401, send("GET", "/basic/a", "Cookie", "SimpleToken=AAAAAAAAAAAAAAAAAAAAAA==").status, "a forged token");
    }

    @Test
    void equalTextsGiveUnequalTokensAndOlderTokensStillRead() throws Exception {
        String key = Base64.getEncoder().encodeToString(new byte[16]);
        String a = SecretToken.encryptString(key, "{\"username\":\"ann\"}");
        assertNotEquals(a, SecretToken.encryptString(key, "{\"username\":\"ann\"}"));
        assertEquals("{\"username\":\"ann\"}", SecretToken.decryptString(key, a));

        // a token made with the fixed zero IV
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
        String old = Base64.getEncoder().encodeToString(c.doFinal(("{\"username\":\"ann\",\"expiration\":\""
                + (System.currentTimeMillis() + 60000) + "\"}").getBytes(StandardCharsets.UTF_8)));
        assertEquals("ann", send("GET", "/basic/a", "Cookie", "SimpleToken=" + old).header("X-User"));
    }

    @Test
    void formLoginRedirectsLogsInAndLogsOut() throws Exception {
        Resp r = send("GET", "/form/page");
        assertEquals(302, r.status);
        String target = "http://127.0.0.1:" + app.port + "/form/page";
        assertEquals("http://127.0.0.1:" + app.port + "/login?postLoginTargetURI=" + URLEncoder.encode(target, "UTF-8"),
                r.header("Location"));
        assertEquals(200, send("GET", "/login").status, "the login page needs no login");

        r = send("POST", "/login", "body", "zeroUserName=ann&zeroPassword=no&postLoginTargetURI=/form/page");
        assertEquals(302, r.status);
        assertEquals("http://127.0.0.1:" + app.port + "/login", r.header("Location"));
        assertNull(r.cookies.get("SimpleToken"));

        r = send("POST", "/login", "body", "zeroUserName=ann&zeroPassword=pw&postLoginTargetURI=/form/page");
        assertEquals(302, r.status);
        assertTrue(r.header("Location").startsWith(target), r.header("Location"));
        assertEquals("ann", send("GET", "/form/page", "Cookie", r.jar()).header("X-User"));

        r = send("GET", "/logout", "Cookie", r.jar());
        assertEquals(302, r.status);
        assertTrue(r.cookies.get("SimpleToken").startsWith("; ") && r.cookies.get("SimpleToken").contains("Max-Age=0"),
                r.cookies.get("SimpleToken"));
    }

    @Test
    void formLoginLandsOnThisSiteOnly() throws Exception {
        String target = "http://127.0.0.1:" + app.port + "/form/page";
        Resp r = send("POST", "/login", "body", "zeroUserName=ann&zeroPassword=pw&postLoginTargetURI=" + URLEncoder.encode(target, "UTF-8"));
        assertTrue(r.header("Location").startsWith(target), r.header("Location"));
        r = send("POST", "/login", "body", "zeroUserName=ann&zeroPassword=pw&postLoginTargetURI="
                + URLEncoder.encode("http://example.org/form/page", "UTF-8"));
        assertEquals("http://127.0.0.1:" + app.port + "/", r.header("Location"));
    }

    @Test
    void ssoAnswers401UntilTheJsonLogin() throws Exception {
        Resp r = send("GET", "/sso/data");
        assertEquals(401, r.status);
        assertEquals("SSOAuth realm=\"Secure Area\"", r.header("WWW-Authenticate"));
        assertEquals(401, send("POST", "/ssologin", "json", "{\"zeroUserName\": \"ann\", \"zeroPassword\": \"x\"}").status);

        r = send("POST", "/ssologin", "json", "{\"zeroUserName\": \"ann\", \"zeroPassword\": \"pw\"}");
        assertEquals(200, r.status);
        assertEquals("ann", send("GET", "/sso/data", "Cookie", r.jar()).header("X-User"));
    }

    @Test
    void groupAndRoleRulesAdmitMembersOnly() throws Exception {
        assertEquals(200, send("GET", "/admin/x", "Authorization", basic("ann", "pw")).status);
        assertEquals(403, send("GET", "/admin/x", "Authorization", basic("bob", "pw2")).status);
        assertEquals(200, send("GET", "/mgr/x", "Authorization", basic("bob", "pw2")).status);
        assertEquals(403, send("GET", "/mgr/x", "Authorization", basic("ann", "pw")).status);
        assertEquals(List.of("managers"), RoleMapper.getRoles("bob", null), "no groups known");
    }

    @Test
    void csrfProtectedResourceNeedsTheToken() throws Exception {
        Resp login = send("GET", "/csrf/x", "Authorization", basic("ann", "pw"));
        assertEquals(302, login.status);
        String location = login.header("Location");
        assertTrue(location.contains("Pzcsrf="), location);
        String value = location.substring(location.indexOf("Pzcsrf=") + 7);

        assertEquals(403, send("GET", "/csrf/x", "Cookie", login.jar()).status);
        assertEquals(403, send("GET", "/csrf/x?Pzcsrf=" + value + "0", "Cookie", login.jar()).status);
        assertEquals(200, send("GET", "/csrf/x?Pzcsrf=" + value, "Cookie", login.jar()).status);
        assertEquals(200, send("POST", "/csrf/x", "Cookie", login.jar(), "Pzcsrf", value, "body", "a=b").status);

        location = send("GET", "/csrf/x?q=salt%26pepper", "Authorization", basic("ann", "pw")).header("Location");
        assertTrue(location.contains("q=salt%26pepper"), location);
        assertEquals("#Review", send("GET", "/basic/a?link=%23Review", "Cookie", login.jar()).header("X-Link"), "an in-page link");
    }

    @Test
    void localTokenFromLoopbackNeedsNoLogin() throws Exception {
        String token = LocalTokenUtils.createToken(dir.getCanonicalPath());
        assertEquals(200, send("GET", "/basic/x", "securedToken", token).status);
        assertEquals(401, send("GET", "/basic/x", "securedToken", "12345").status);
    }

    @Test
    void trustAssociationVouchesForAUser() throws Exception {
        Resp r = send("GET", "/tai/x", "X-Trusted-User", "ann");
        assertEquals(200, r.status);
        assertEquals("ann", r.header("X-User"));
        assertNotNull(r.cookies.get("SimpleToken"));
        assertEquals(403, send("GET", "/tai/x", "X-Trusted-User", "bob").status);
        assertEquals(403, send("GET", "/tai/x").status);
    }
}
