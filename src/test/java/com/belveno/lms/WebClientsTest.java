/*
 * Checks how MainActivity's WebView clients handle links, new windows and geolocation requests
 * from the page. Phone, SMS and mail links leave the WebView for other apps, while web links stay.
 * A window opened by the page hands its first page to the browser. A geolocation prompt is
 * answered at once when location is granted; otherwise it is answered after the runtime permission
 * request or a rationale dialog. Each test launches a fresh MainActivity and reads started
 * intents, dialogs and permission requests from Robolectric shadows.
 */
package com.belveno.lms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {

    private static final String ORIGIN = "https://learn.vendor.example/";

    private MainActivity activity;
    private ShadowActivity shadowActivity;
    private WebView webView;
    /**
     * Every answer the page would get, in order, written as the origin plus the allow and retain
     * flags.
     */
    private final List<String> geolocationAnswers = new ArrayList<>();
    private final GeolocationPermissions.Callback callback =
            (origin, allow, retain) -> geolocationAnswers.add(origin + " allow=" + allow + " retain=" + retain);

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        webView = activity.findViewById(R.id.activity_main_webview);
    }

    private WebChromeClient chromeClient() {
        return shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void phoneLinksOpenTheirAppsAndWebLinksStayInTheWebView() {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // true means the WebView does not load the link itself; instead the activity starts a dial
        // intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:+15550100"));
        // SMS links also leave through ACTION_SENDTO, like mail links below.
        assertEquals(Intent.ACTION_SENDTO, shadowActivity.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@vendor.example"));
        Intent mail = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@vendor.example", mail.getDataString());

        // A page on the app's own site returns false, so the WebView loads it and no activity
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, ORIGIN + "course/7"));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void newWindowOpensItsPageInTheBrowser() {
        // onCreateWindow hands the new WebView back through this transport, which is carried in
        // resultMsg.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        // Not a dialog, and opened by a user gesture.
        assertTrue(chromeClient().onCreateWindow(webView, false, true, resultMsg));
        WebView newWebView = transport.getWebView();
        // When the new window's client sees its first page start, a browser intent for that URL is
        // expected from the application context.
        shadowOf(newWebView).getWebViewClient().onPageStarted(newWebView, "https://help.vendor.example/", null);

        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://help.vendor.example/", browser.getDataString());
    }

    @Test
    public void geolocationIsAllowedWhenGrantedAndElseAsked() {
        // With the permission granted, the origin is allowed and remembered without any request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chromeClient().onGeolocationPermissionsShowPrompt(ORIGIN, callback);
        assertEquals(List.of(ORIGIN + " allow=true retain=true"), geolocationAnswers);

        // Once the permission is denied, the prompt makes a runtime request instead of answering.
        // Each later result answers the same callback: denied gives allow false and retain false,
        // and granted gives allow true and retain true.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chromeClient().onGeolocationPermissionsShowPrompt(ORIGIN, callback);
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(ORIGIN + " allow=true retain=true", ORIGIN + " allow=false retain=false",
                ORIGIN + " allow=true retain=true"), geolocationAnswers);
    }

    @Test
    public void geolocationRationaleDialogAsksFirst() {
        // With a rationale to show, the prompt opens a dialog before any permission request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        chromeClient().onGeolocationPermissionsShowPrompt(ORIGIN, callback);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.location_prompt), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.location_description), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.do_not_allow), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Refusing in the dialog answers allow false with retain true, so the WebView keeps the
        // refusal for that origin.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(ORIGIN + " allow=false retain=true"), geolocationAnswers);

        chromeClient().onGeolocationPermissionsShowPrompt(ORIGIN, callback);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.allow), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Allowing in the dialog leads to the runtime request for fine location.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowActivity.getLastRequestedPermission().requestedPermissions[0]);
    }
}
