/*
 * Checks when MainActivity sends the user to ErrorActivity and what ErrorActivity returns. A load
 * error reported to the WebView client, or a page load that does not finish within 30 seconds,
 * should start the error screen, and a repeated error should start it only once. Both retry and
 * back should finish it with RELOAD_PAGE_RESULT, which MainActivity answers by reloading the
 * WebView. The timeout is driven by advancing Robolectric's main looper clock and draining
 * AsyncTask's serial executor.
 */
package com.belveno.lms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

    private static final String HOME_PAGE = "https://partner-selector.vendor.example/partner-home-page";

    /** Lets the timeout task finish its background work and post its result. */
    private static void finishBackgroundTasks(Duration elapsed) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(elapsed);
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order, so this empty task finishes
        // only after everything queued before it. The final idle then runs what that work posted
        // to the main thread.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ErrorActivity errorActivity(Intent intent) {
        // Asserts that the started intent targets ErrorActivity, then builds that activity from it
        // so the intent's extras reach onCreate.
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
    }

    @Test
    public void loadErrorsAndTimeoutsOpenTheErrorScreenOnceAndRetryReloads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadowMain = shadowOf(main);
        WebView webView = main.findViewById(R.id.activity_main_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Two errors for the same page in a row, and only the first should start an activity.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", HOME_PAGE);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", HOME_PAGE);
        Intent errorIntent = shadowMain.getNextStartedActivity();
        assertNull(shadowMain.getNextStartedActivity());

        ErrorActivity error = errorActivity(errorIntent);
        // For this host lookup error the label is expected to show the error_message string
        // resource.
        assertEquals(error.getString(R.string.error_message), ((TextView) error.findViewById(R.id.errorMessageLabel)).getText().toString());
        error.retryClicked(null);
        assertEquals(ErrorActivity.RELOAD_PAGE_RESULT, shadowOf(error).getResultCode());
        assertTrue(error.isFinishing());
        // Robolectric delivers the result as onActivityResult would, after which the WebView
        // should have reloaded exactly once.
        shadowMain.receiveResult(errorIntent, ErrorActivity.RELOAD_PAGE_RESULT, null);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A page that finishes within 30 seconds is no error; one that does not is.
        CookieSyncManager.createInstance(main);
        client.onPageStarted(webView, HOME_PAGE, null);
        client.onPageFinished(webView, HOME_PAGE);
        // The page finished, and 31 seconds later, past the 30 second limit, still no error screen
        // has started.
        finishBackgroundTasks(Duration.ofSeconds(31));
        assertNull(shadowMain.getNextStartedActivity());

        client.onPageStarted(webView, HOME_PAGE, null);
        // With no onPageFinished, exactly 30 seconds on the main looper start nothing. One more
        // second plus draining the serial executor does start the error screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shadowMain.getNextStartedActivity());
        finishBackgroundTasks(Duration.ofSeconds(1));
        // Fails unless the next started activity is ErrorActivity.
        errorActivity(shadowMain.getNextStartedActivity());
    }

    @Test
    public void labelShowsTheGivenMessageAndBackAsksForAReload() {
        // An errorMessage extra replaces the default text in the label.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class).putExtra("errorMessage", "Server is down")).setup().get();

        assertEquals("Server is down", ((TextView) error.findViewById(R.id.errorMessageLabel)).getText().toString());
        // Back acts like retry: the result asks the caller to reload and the screen closes.
        error.onBackPressed();
        assertEquals(ErrorActivity.RELOAD_PAGE_RESULT, shadowOf(error).getResultCode());
        assertTrue(error.isFinishing());
    }
}
