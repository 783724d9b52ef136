/*
 * Watches a page load from a background thread and, if it has not reached full progress within 30
 * seconds, stops the WebView and shows the error screen. doInBackground polls MainActivity's
 * progress, and onPostExecute acts on its result on the UI thread.
 */
package com.belveno.lms.task;

import android.os.AsyncTask;
import android.webkit.WebView;

import com.belveno.lms.MainActivity;

public class ConnectionTimeoutHandlerTask extends AsyncTask<Void, Void, String> {

    private static final String CONNECTION_TIMED_OUT = "CONNECTION_TIMED_OUT";
    private static final String PAGE_LOADED = "PAGE_LOADED";

    private static final long CONNECTION_TIMEOUT = 30000;     // 30 seconds in milliseconds

    private final MainActivity mainActivity;
    private final WebView webView;
    /**
     * Taken in the constructor, so the window counts from creation, not from execute().
     */
    private final long startTime;

    public ConnectionTimeoutHandlerTask(MainActivity mainActivity, WebView webView) {
        this.mainActivity = mainActivity;
        this.webView = webView;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        // Progress is checked before time on each pass, so a page at 100 wins even past the
        // deadline.
        while(true) {
            if (mainActivity.getWebViewProgress() == 100) {
                return PAGE_LOADED;
            } else if (hasTimedOut()) {
                return CONNECTION_TIMED_OUT;
            }
        }
    }

    @Override
    protected void onPostExecute(String status) {
        // PAGE_LOADED needs no action.
        if (status.equalsIgnoreCase(CONNECTION_TIMED_OUT)) {
            webView.stopLoading();
            mainActivity.showErrorActivity();
        }
    }

    /**
     * Has this connection timed-out?
     *
     * @return True if we have timed-out; false otherwise.
     */
    private boolean hasTimedOut() {
        // Strictly greater: 30000 ms elapsed exactly is not yet a timeout.
        return (System.currentTimeMillis() - startTime) > CONNECTION_TIMEOUT;
    }
}
