/*
 * Exercises the HTTP server that App starts, over real loopback connections: page serving and
 * 404s, then the API round trip of join, take, publish and state, with and without the host key.
 * http is the shared helper, also used by MainActivityTest and WordUpdaterTest. It folds the
 * status and the Location header or body into one string for exact or prefix asserts. All tests
 * share one server and one Room, so earlier joins can still be queued.
 */
package io.github.beltatec.maulwurf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 2 and 4 through the server that App starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class WebServerTest {

    /** Status, a blank line, then the Location header or the body. */
    static String http(final String method, final String path, final String body) throws IOException {
        final HttpURLConnection c = (HttpURLConnection)
                new URL("http://127.0.0.1:" + App.server.port() + path).openConnection();
        // Redirects are not followed, so the 302 from / and its Location can be checked.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        final int status = c.getResponseCode();
        // For 4xx and 5xx, getInputStream throws, so those read the error stream instead. That
        // stream can be null when the body is empty, hence the empty-string fallback.
        final InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        // The result looks like "302\n/phone.html" or "200\n{...}". Three status digits plus the
        // newline are why callers cut off the first four characters before parsing JSON.
        final String text = c.getHeaderField("Location") != null ? c.getHeaderField("Location")
                : in == null ? "" : Storage.readAll(in);
        return status + "\n" + text;
    }

    @Test
    public void servesPagesAndRefusesWhatIsMissing() throws Exception {
        assertEquals("302\n/phone.html", http("GET", "/", null));
        assertTrue(http("GET", "/tv.html", null).startsWith("200\n<!DOCTYPE html>"));
        assertTrue(http("GET", "/fehlt.html", null).startsWith("404"));
        // A path with .. must not reach tv.html from inside worte/.
        assertTrue(http("GET", "/worte/../tv.html", null).startsWith("404"));
        // No words are loaded yet.
        assertTrue(http("GET", "/worte/index.json", null).startsWith("404"));
    }

    @Test
    public void hostTakesJoinsAndPublishesViewsWithTheKeyOnly() throws Exception {
        // Joining returns a token. A chat message without a t parameter is refused with 400.
        final String join = http("POST", "/api/send", "{\"type\":\"join\",\"name\":\"Anna\"}");
        final String token = new JSONObject(join.substring(4)).getString("t");
        assertTrue(http("POST", "/api/send", "{\"type\":\"chat\"}").startsWith("400"));

        assertTrue(http("GET", "/api/take?k=falsch&after=0", null).startsWith("403"));
        final JSONArray taken = new JSONArray(
                http("GET", "/api/take?k=" + App.key + "&after=0", null).substring(4));
        // Other tests may have joined earlier on the same Room, so the newest taken message is the
        // one checked.
        final JSONObject last = taken.getJSONObject(taken.length() - 1);
        assertEquals("Anna", last.getString("name"));
        assertEquals(token, last.getString("t"));

        final String publish = "{\"pub\":{\"phase\":\"lobby\"},\"views\":{\"" + token + "\":{\"name\":\"Anna\"}}}";
        assertTrue(http("POST", "/api/publish?k=falsch", publish).startsWith("403"));
        // With the key, publish answers 204. pub comes back to everyone, and the view stored under
        // a token comes back to that player as mine.
        assertTrue(http("POST", "/api/publish?k=" + App.key, publish).startsWith("204"));
        final JSONObject state = new JSONObject(
                http("GET", "/api/state?t=" + token + "&v=0", null).substring(4));
        assertEquals("lobby", state.getJSONObject("pub").getString("phase"));
        assertEquals("Anna", state.getJSONObject("mine").getString("name"));

        // A plain string keeps its quotes, so the state stays valid JSON.
        http("POST", "/api/publish?k=" + App.key,
                "{\"pub\":\"Runde 1\",\"views\":{\"" + token + "\":\"Du bist dran\"}}");
        final JSONObject strings = new JSONObject(
                http("GET", "/api/state?t=" + token + "&v=1", null).substring(4));
        assertEquals("Runde 1", strings.getString("pub"));
        assertEquals("Du bist dran", strings.getString("mine"));
    }
}
