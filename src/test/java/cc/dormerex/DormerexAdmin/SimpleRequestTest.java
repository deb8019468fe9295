/*
 * Checks that SimpleRequest shares cookies with the WebView's CookieManager and appends a marker
 * to the User-Agent. A JDK HttpServer on a free loopback port replies to every request with a
 * session cookie and echoes back the Cookie and User-Agent headers it received, joined by "|". The
 * first POST carries no cookie, its response then fills CookieManager, and a later GET sends that
 * cookie back.
 */
package cc.dormerex.DormerexAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import cc.dormerex.DormerexAdmin.util.SimpleRequest;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleRequestTest {

    @Test
    public void cookiesAreSharedWithTheWebViewAndTheUserAgentIsMarked() throws Exception {
        // Sets a cookie and echoes the Cookie and User-Agent headers it was sent.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] echo = (exchange.getRequestHeaders().getFirst("Cookie") + "|"
                    + exchange.getRequestHeaders().getFirst("User-Agent")).getBytes();
            exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
            exchange.sendResponseHeaders(200, echo.length);
            exchange.getResponseBody().write(echo);
            exchange.close();
        });
        server.start();
        // Port 0 above lets the system choose a free port, so the URL takes the real port from the
        // bound address.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/admin";
        try {
            // split takes a regex, so the pipe is escaped; index 0 is the echoed Cookie header and
            // index 1 the User-Agent.
            String[] first = SimpleRequest.post(url).body().string().split("\\|");
            // getFirst gives null for an absent header and string concatenation turns it into the
            // text "null", so this asserts that no cookie was sent.
            assertEquals("null", first[0]);
            assertTrue(first[1].endsWith(";dormerex:app, dormerex:adminapp, dormerex:ardadminapp"));
            assertEquals("session=s1", CookieManager.getInstance().getCookie(url));
            // The stored cookie is a bare word with no "=", and the echoed header below is still
            // exactly session=s1, so that entry never reaches the request.
            CookieManager.getInstance().setCookie(url, "nameless");
            assertEquals("session=s1", SimpleRequest.get(url).body().string().split("\\|")[0]);
        } finally {
            server.stop(0);
        }
    }
}
