package zero.core.groovysupport;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.TestApp;

/**
 * Scripts, templates, views and REST resources of an app served by the real server.
 */
class GroovyAppTest {
    @TempDir
    static File dir;
    static TestApp app;

    @BeforeAll
    static void start() throws Exception {
        app = new TestApp(dir, "");
        app.write("public/hello.groovy", "def onGET() {\n logger.INFO({'greeting {0}'}, request.params.name)\n"
                + " println \"Hello ${request.params.name}\"\n}\n");
        app.write("public/count.groovy", "app.count = (app.count ?: 0) + 1\nprint \"count=${app.count}\"\n");
        app.write("public/fail.groovy", "def onGET() { throw new IllegalStateException('boom') }\n");
        app.write("public/greet.gt", "<p>Hi <%= request.params.name %></p>");
        app.write("public/page.groovy", "def onGET() {\n request.view = request.params.view ?: 'page.gt'\n"
                + " zput('/request/json/output', [n: 1, l: ['a']])\n zput('/request/xml/output', [n: 1])\n"
                + " request.title = 'T'\n render()\n}\n");
        app.write("app/views/page.gt", "<h1>${request.title}</h1>");
        app.write("app/resources/people.groovy", "def onList() { print 'list' }\n"
                + "def onCreate() { request.status = 201; print 'created ' + request.params.name }\n"
                + "def onRetrieve() { print 'get ' + request.params.peopleId }\n"
                + "def onDelete() { request.status = 204 }\n");
        app.write("public/upload.groovy", "def onPOST() {\n print \"field=${request.params.field} \"\n"
                + " def f = zget('/request/files/doc#*')[0]\n print \"file=${f.filename} size=${new File(f.path).length()}\"\n}\n");
        app.write("app/scripts/plain.groovy", "'plain ran'\n");
        app.write("app/scripts/Helper.groovy", "class Helper extends zero.core.groovysupport.ZeroObject {\n"
                + " def config(s) { 'config of ' + s }\n}\n");
        app.write("public/invoke.groovy", "print zero.core.groovysupport.GroovySupport.invokeMethodThenScript("
                + "new File('plain.groovy'), 'onX', null, ['a'] as Object[])\n"
                + "print ' ' + invokeMethod('Helper.groovy', 'config', ['x'] as Object[])\n");
        app.write("public/uris.groovy", "print getAbsoluteUri('/p.groovy', [q: 'a/b&c \u00e9']) + ' '"
                + " + getRelativeUri('/p.groovy', [q: 'a/b'], 'top x')\n");
        app.write("app/errors/error404.groovy", "print \"matched ${event.matchedPath} parent ${event.parentPath}\"\n");
        app.start();
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    /** Returns "status body". */
    static String call(String method, String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = app.send(method, path, body, "Content-Type", contentType);
        String type = c.getContentType();
        return c.getResponseCode() + " " + (type != null && type.startsWith("application/json") ? "json:" : "")
                + TestApp.text(c).trim();
    }

    static String get(String path) throws Exception {
        return call("GET", path, null, null);
    }

    @Test
    void scriptRunsTheMethodOfTheRequestAndLogs() throws Exception {
        List<LogRecord> records = new ArrayList<LogRecord>();
        Logger scriptLogger = Logger.getLogger("public.hello.groovy");
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                records.add(r);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        scriptLogger.addHandler(h);
        try {
            assertEquals("200 Hello Ann", get("/hello.groovy?name=Ann"));
        } finally {
            scriptLogger.removeHandler(h);
        }
        assertEquals(1, records.size());
        assertEquals("onGET", records.get(0).getSourceMethodName());
        assertEquals("Ann", records.get(0).getParameters()[0]);
        assertTrue(call("PUT", "/hello.groovy", "text/plain", new byte[0]).startsWith("405"));
        assertTrue(get("/fail.groovy").startsWith("500"));
    }

    @Test
    void scriptBodyRunsForAnyMethodAndAppZoneKeepsValues() throws Exception {
        String first = get("/count.groovy");
        int n = Integer.parseInt(first.substring("200 count=".length()));
        assertEquals("200 count=" + (n + 1), call("POST", "/count.groovy", "text/plain", new byte[0]));
    }

    @Test
    void templateShowsParamsAndIsRecompiledWhenEdited() throws Exception {
        assertEquals("200 <p>Hi Bo</p>", get("/greet.gt?name=Bo"));
        app.write("public/greet.gt", "<p>Bye <%= request.params.name %></p>");
        new File(dir, "public/greet.gt").setLastModified(System.currentTimeMillis() + 2000);
        assertEquals("200 <p>Bye Bo</p>", get("/greet.gt?name=Bo"));
    }

    @Test
    void renderGivesViewsAndJson() throws Exception {
        assertEquals("200 <h1>T</h1>", get("/page.groovy"));
        assertEquals("200 json:{\"n\":1,\"l\":[\"a\"]}", get("/page.groovy?view=JSON"));
        assertTrue(get("/page.groovy?view=XML").endsWith("?><root><n>1</n></root>"));
    }

    @Test
    void resourceEventsFollowMethodAndPath() throws Exception {
        assertEquals("200 list", get("/resources/people"));
        assertEquals("201 created Cy", call("POST", "/resources/people", "application/x-www-form-urlencoded",
                "name=Cy".getBytes(StandardCharsets.UTF_8)));
        assertEquals("200 get 7", get("/resources/people/7"));
        assertEquals("204 ", call("DELETE", "/resources/people/7", null, null));
        assertTrue(call("PUT", "/resources/people/7", "text/plain", new byte[0]).startsWith("405"));
        assertTrue(get("/resources/nobody").startsWith("404"));
    }

    @Test
    void multipartUploadReachesTheScript() throws Exception {
        String b = "XyZbound";
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvalue1\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                + "12345\r\n--" + b + "--\r\n";
        assertEquals("200 field=value1 file=a.txt size=5", call("POST", "/upload.groovy",
                "multipart/form-data; boundary=" + b, body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void scriptWithoutTheMethodRunsAndClassMethodNamedLikeABindingIsCalled() throws Exception {
        assertEquals("200 plain ran config of x", get("/invoke.groovy"));
    }

    @Test
    void uriBuildersEncodeQueryValuesOnce() throws Exception {
        assertEquals("200 http://127.0.0.1:" + app.port + "/p.groovy?q=a%2Fb%26c+%C3%A9 p.groovy?q=a%2Fb#top%20x",
                get("/uris.groovy"));
    }

    @Test
    void errorPageScriptGetsItsMatchedPath() throws Exception {
        assertEquals("404 matched /error404.groovy parent /", get("/nothere.html"));
    }
}
