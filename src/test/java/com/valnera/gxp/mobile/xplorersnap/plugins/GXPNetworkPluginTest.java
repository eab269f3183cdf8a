/*
 * Tests GXPNetworkPlugin's sendRequest against a local PixServer whose folder holds
 * pixtoday/page.html, pixtoday/login.html and plain.txt. Every request carries one options object
 * with url, username, password and authenticationServer, the last pointing at the server's
 * pixtoday path. The tests read the answer JSON, with its responseText and statusCode. They also
 * read the PassportKey and PassportID cookies kept in GXPCookieManager's store. The sign-in test
 * depends on what earlier steps left in that store, so its steps must stay in order.
 */
package com.valnera.gxp.mobile.xplorersnap.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.valnera.gxp.mobile.xplorersnap.Launcher;
import com.valnera.gxp.mobile.xplorersnap.MainActivity;

import java.net.HttpCookie;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PixServer;

@RunWith(RobolectricTestRunner.class)
public class GXPNetworkPluginTest {

    private static final String PAGE = "<html><body>PiX today</body></html>";
    private static PixServer server;
    private static String site;

    @BeforeClass
    public static void startServer() throws Exception {
        Path folder = Files.createTempDirectory("site");
        Files.createDirectories(folder.resolve("pixtoday"));
        Files.writeString(folder.resolve("pixtoday/page.html"), PAGE);
        Files.writeString(folder.resolve("pixtoday/login.html"), "<title>PiX: Login</title>");
        Files.writeString(folder.resolve("plain.txt"), "plain text");
        server = new PixServer(0, "user@example.com", "secret", folder);
        site = "http://127.0.0.1:" + server.port() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The username is always the server's account, so only the password decides between an
     * accepted and a refused sign-in.
     */
    private static String args(String url, String password) throws Exception {
        JSONObject options = new JSONObject().put("url", url).put("username", "user@example.com")
                .put("password", password).put("authenticationServer", site + "pixtoday");
        return new JSONArray().put(options).toString();
    }

    /**
     * Each call starts a new MainActivity. The cookies checked below come through
     * GXPCookieManager.getInstance rather than the activity, so what one request leaves there is
     * visible to the next.
     */
    private static PluginResult send(String action, String url, String password) throws Exception {
        return Launcher.send(Launcher.start(), "GXPNetworkPlugin", action, args(url, password));
    }

    /**
     * Asserting OK first makes a failed request fail on its status, not on a missing responseText
     * key.
     */
    private static String responseText(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage()).getString("responseText");
    }

    /**
     * Collects the stored cookies by name. A later cookie with the same name overwrites an earlier
     * one in the map.
     */
    private static Map<String, String> passportCookies() {
        Map<String, String> cookies = new HashMap<>();
        for (HttpCookie cookie : GXPCookieManager.getInstance().getCookieStore().getCookies()) {
            cookies.put(cookie.getName(), cookie.getValue());
        }
        return cookies;
    }

    @Test
    public void sendRequestAnswersResponseTextAndStatusCode() throws Exception {
        // plain.txt lies outside pixtoday, and its answer carries the body together with
        // statusCode 200.
        JSONObject response = new JSONObject(send("sendRequest", site + "plain.txt", "secret").getMessage());

        assertEquals("plain text", response.getString("responseText"));
        assertEquals(200, response.getInt("statusCode"));
        // no credentials over http, so the server has none to refuse
        assertEquals("plain text", responseText(send("sendRequest", site + "plain.txt", "wrong")));
    }

    @Test
    public void pixRequestSignsInAtThePassportServiceFirst() throws Exception {
        // A page under pixtoday needs a passport sign-in. Afterwards the store must hold a
        // PassportKey and a PassportID equal to the server's random passportId, which the server
        // gives only for getValues on the account.
        assertEquals(PAGE, responseText(send("sendRequest", site + "pixtoday/page.html", "secret")));
        // The key is kept so the last step can show that a later sign-in issued a different one.
        String key = passportCookies().get("PassportKey");
        assertEquals(server.passportId, passportCookies().get("PassportID"));
        // The server reads a credentials parameter, and the URL given here has only principal. So
        // valid="true" proves the plugin added credentials carrying a key the server issued.
        assertEquals("<validate valid=\"true\"/>", responseText(
                send("sendRequest", site + "pixtoday/security/validate?principal=user", "secret")));
        // a login page that leaves the cookies as they were comes back as it is
        assertTrue(responseText(send("sendRequest", site + "pixtoday/login.html", "secret")).contains("PiX: Login"));

        // other credentials clear the cookies and sign in again: refused for a wrong password
        String refusal = responseText(send("sendRequest", site + "pixtoday/page.html", "wrong"));
        // The refused answer holds neither a PassportKey nor a PassportID element, so parse
        // returns the empty string.
        assertEquals("", new GXPXMLParser().parse(refusal));
        assertFalse(passportCookies().containsKey("PassportKey"));

        // signing in again, while other requests run, answers each request its own result
        MainActivity activity = Launcher.start();
        // The previous step left no key, so this page request, on a second thread, must sign in
        // again. Meanwhile the loop sends plain.txt requests on the same activity.
        Future<PluginResult> page = Executors.newSingleThreadExecutor().submit(() -> Launcher.send(activity,
                "GXPNetworkPlugin", "sendRequest", args(site + "pixtoday/page.html", "secret")));
        // Runs until the page request ends. Every concurrent answer must still be the plain text,
        // so no result may reach another request's callback.
        while (!page.isDone()) {
            assertEquals("plain text", responseText(Launcher.send(activity, "GXPNetworkPlugin", "sendRequest",
                    args(site + "plain.txt", "secret"))));
        }
        assertEquals(PAGE, responseText(page.get()));
        // Every successful checkPW gives a new random UUID key, so the key must differ from the
        // first one.
        assertNotEquals(key, passportCookies().get("PassportKey"));
    }

    @Test
    public void sendRequestAnswersErrorForBadUrlOrHttpError() throws Exception {
        // Three failures are covered: a URL that does not parse, a 404 for a missing file, and an
        // empty argument array with no options object.
        assertEquals(PluginResult.Status.ERROR.ordinal(), send("sendRequest", "not a url", "secret").getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                send("sendRequest", site + "missing.txt", "secret").getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                Launcher.send(Launcher.start(), "GXPNetworkPlugin", "sendRequest", "[]").getStatus());
    }

    @Test
    public void unknownActionAnswersInvalidAction() throws Exception {
        // The action name is checked even when the options are valid.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                send("nothing", site + "plain.txt", "secret").getStatus());
    }
}
