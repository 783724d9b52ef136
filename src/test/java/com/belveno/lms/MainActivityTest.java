/*
 * Checks what MainActivity loads into its WebView on launch, on a push notification redirect, and
 * on resume after a long pause. It also checks how the activity sets up the page bridge, user
 * agent, action bar and back button. Each test builds a fresh activity with Robolectric and reads
 * the last loaded URL or evaluated script from the WebView's shadow.
 */
package com.belveno.lms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String HOME_PAGE = "https://partner-selector.vendor.example/partner-home-page";

    /**
     * Builds the activity from the package's launch intent, as the launcher would start it.
     */
    private static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.activity_main_webview);
    }

    /**
     * Starts a new activity with the redirect extra that a push notification carries, and returns
     * the URL its WebView loaded on creation.
     */
    private static String startedWithRedirect(String href) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Config.PUSH_NOTIFICATION_REDIRECT_HREF, href);
        return shadowOf(webView(Robolectric.buildActivity(MainActivity.class, intent).setup().get())).getLastLoadedUrl();
    }

    @Test
    public void launchLoadsThePartnerHomePageWithTheBridge() {
        MainActivity activity = launch();
        WebView webView = webView(activity);

        assertEquals(HOME_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("ufandroid"));
        // The app adds its own name and version to the user agent, and only that suffix is
        // checked.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" BelveNoAndroidApp/1.3.0"));
        // The action bar stays hidden by default; once developer options are turned on, a new
        // launch shows it.
        assertFalse(activity.getSupportActionBar().isShowing());

        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertTrue(launch().getSupportActionBar().isShowing());
    }

    @Test
    public void redirectLoadsOnlyHttpsPagesOfSupportedHosts() {
        // Only an https URL of a supported host is loaded. Plain http, a host that merely ends in
        // the same name, and text that is not a URI all fall back to the home page.
        assertEquals("https://learn.customer-one.example/course/7", startedWithRedirect("https://learn.customer-one.example/course/7"));
        assertEquals(HOME_PAGE, startedWithRedirect("http://learn.customer-one.example/course/7"));
        assertEquals(HOME_PAGE, startedWithRedirect("https://notcustomer-one.example/course/7"));
        assertEquals(HOME_PAGE, startedWithRedirect("not a uri"));

        // A redirect can also arrive through onNewIntent on an activity already running, and is
        // then loaded in the same WebView.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent().putExtra(Config.PUSH_NOTIFICATION_REDIRECT_HREF, "https://login.microsoftonline.com/x"));
        assertEquals("https://login.microsoftonline.com/x", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void backButtonIsDispatchedIntoThePage() {
        MainActivity activity = launch();
        // The activity does not handle back itself: the page receives a backbutton event and the
        // activity keeps running.
        activity.onBackPressed();

        assertEquals("document.dispatchEvent(new Event('backbutton'))", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resumingAfterFourHoursLoadsTheHomePageAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = webView(controller.get());
        // A page other than the home page, so that the reset after a long pause can be seen.
        webView.loadUrl("https://learn.vendor.example/course/7");

        // Just under four hours have passed, so resuming keeps the current page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4).minusSeconds(1));
        controller.pause().resume();
        assertEquals("https://learn.vendor.example/course/7", shadowOf(webView).getLastLoadedUrl());

        // Another four hours have passed, which is past the limit whether counted from setup or
        // from the previous resume, so the home page loads again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        controller.pause().resume();
        assertEquals(HOME_PAGE, shadowOf(webView).getLastLoadedUrl());
    }
}
