/*
 * Watches page loads in the main WebView. Each page start launches a ConnectionTimeoutHandlerTask
 * that the matching finish cancels, load errors open the error screen through MainActivity, and
 * tel:, sms: and mailto: links are handed to other apps.
 */
package com.belveno.lms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belveno.lms.task.ConnectionTimeoutHandlerTask;

public class MainWebViewClient extends WebViewClient {
    private final MainActivity mainActivity;
    private final String partnerHomePageUrl;
    /**
     * Task for the latest page start; it is set to null once a load finishes.
     */
    private ConnectionTimeoutHandlerTask timeoutHandler;

    public MainWebViewClient(MainActivity mainActivity, String partnerHomePageUrl) {
        this.mainActivity = mainActivity;
        this.partnerHomePageUrl = partnerHomePageUrl;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        System.out.println(String.format("Started loading: %s", url));

        this.timeoutHandler = new ConnectionTimeoutHandlerTask(mainActivity, view);
        this.timeoutHandler.execute();

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        System.out.println(String.format("Finished loading: %s", url));

        if (this.timeoutHandler != null) {
            // cancel(true) also allows interrupting the task if it is already running.
            this.timeoutHandler.cancel(true);
            this.timeoutHandler = null;
        }

        // Syncs cookies to storage after each finished load.
        CookieSyncManager.getInstance().sync();
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Every reported error calls showErrorActivity, which does nothing more while the error
        // screen is already marked as showing.
        mainActivity.showErrorActivity();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Phone links open the dialer with the number filled in rather than placing the call.
        if (url.startsWith("tel:")) {
            Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            mainActivity.startActivity(tel);
            return true;
        }

        if (url.startsWith("sms:")) {
            // ACTION_SENDTO passes the whole sms: URI, recipient included, to a messaging app.
            Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            mainActivity.startActivity(sms);
            return true;
        }

        if (url.startsWith("mailto:")) {
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            mainActivity.startActivity(mail);
            return true;
        }

        // Returning false lets the WebView load every other URL itself.
        return false;
    }
}
