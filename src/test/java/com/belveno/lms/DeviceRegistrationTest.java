/*
 * Drives the bridge's authenticated callback with JSON from the page and checks what reaches the
 * partner selector server. The saved device token should be posted, with the partner code, device
 * type and an authorization cookie, to the registration URL that the server returns for that
 * partner. Each test starts a local server, saves a device token and points the server setting at
 * it, and stops the server afterwards. Results are read from a blocking queue with a timeout,
 * since a post may arrive after authenticated returns.
 */
package com.belveno.lms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.belveno.lms.stubs.PartnerSelectorServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {

    /**
     * One registration as the server records it: the partner code comes from the URL path,
     * deviceToken and deviceType from the posted form, and the raw Cookie header is expected to
     * carry the JSON's authorizationToken under the name authorization-token.
     */
    private static final String EXPECTED = "partnerCode=acme deviceToken=token-1 deviceType=ANDROID cookie=authorization-token=secret";

    private PartnerSelectorServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; getUrl reports the port actually bound.
        server = new PartnerSelectorServer(0);
        Context context = RuntimeEnvironment.getApplication();
        // Saves token-1 as the device token, which is the value EXPECTED carries as deviceToken.
        context.getSharedPreferences("UFPreferenceFile", Context.MODE_PRIVATE).edit().putString("deviceIdToken", "token-1").commit();
        pointAt(server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Writes the server base URL under the key the settings screen edits. The last test changes it
     * on a bridge that is already built, and registration follows the new value.
     */
    private static void pointAt(String url) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Config.PARTNER_SELECTOR_SERVER_PREFERENCE_KEY, url).commit();
    }

    /**
     * Builds and starts MainActivity and returns the object it exposed to the page as ufandroid,
     * so tests call it as page script would.
     */
    private static UFAndroidJavascriptInterface bridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        return (UFAndroidJavascriptInterface) shadowOf(webView).getJavascriptInterface("ufandroid");
    }

    /**
     * Idling the main looper runs any work that authenticated posted there before the test goes
     * on.
     */
    private static void authenticated(UFAndroidJavascriptInterface bridge, String json) {
        bridge.authenticated(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void authenticatedRegistersTheSavedTokenAtTheUrlTheServerNames() throws Exception {
        authenticated(bridge(), "{\"partnerCode\":\"acme\",\"authorizationToken\":\"secret\"}");

        // poll waits up to ten seconds and gives null on timeout, which then fails the comparison.
        assertEquals(EXPECTED, server.getRegistrations().poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void badInputAndABlankAnswerRegisterNothing() throws Exception {
        // Records every request the blank server receives as its method and path.
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        HttpServer blank = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        blank.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // A 200 with length -1 sends no body, so any registration URL lookup gets an empty
            // answer.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        blank.start();
        try {
            pointAt("http://127.0.0.1:" + blank.getAddress().getPort());
            UFAndroidJavascriptInterface bridge = bridge();
            // Malformed JSON, then JSON without a partnerCode: neither should produce any request.
            authenticated(bridge, "not json");
            authenticated(bridge, "{\"authorizationToken\":\"secret\"}");
            // A valid login: the acme lookup reaches the blank server, and its empty answer must
            // not lead to a post.
            authenticated(bridge, "{\"partnerCode\":\"acme\",\"authorizationToken\":\"secret\"}");

            // Registrations run one after another: once the stand-in has one, the blank answers are done.
            pointAt(server.getUrl());
            authenticated(bridge, "{\"partnerCode\":\"acme\",\"authorizationToken\":\"secret\"}");
            assertEquals(EXPECTED, server.getRegistrations().poll(10, TimeUnit.SECONDS));
            // At least one request must have arrived, and each must be the GET lookup for acme, so
            // nothing was posted to the blank server.
            assertFalse(requests.isEmpty());
            for (String request : requests) {
                assertEquals("GET /push-notification-registration-urls/acme", request);
            }
        } finally {
            blank.stop(0);
        }
    }
}
