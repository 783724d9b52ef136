/*
 * Connects the WebView's browser-level events to MainActivity: it forwards load progress, answers
 * geolocation prompts according to the app's fine location permission, and sends new-window
 * requests to the external browser. The permission flow hands its callback to
 * MainActivity.requestLocationPermission, and the answer returns through
 * onRequestPermissionsResult.
 */
package com.belveno.lms;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainWebChromeClient extends WebChromeClient {
    private final MainActivity mainActivity;

    public MainWebChromeClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Values from 0 to 100 are stored on the activity, which exposes them through
        // getWebViewProgress.
        mainActivity.setWebViewProgress(newProgress);
    }

    // Allows geolocation to work
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        // There are three paths. If permission is already granted, access is allowed and retained
        // at once. If Android advises showing a rationale, a dialog comes first. Otherwise the
        // system request is made directly.
        if (ContextCompat.checkSelfPermission(mainActivity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Create dialog builder
                final AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(mainActivity);

                builder.setTitle(R.string.location_prompt)
                        .setMessage(R.string.location_description)
                        .setCancelable(true)
                        .setPositiveButton(R.string.allow,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Choosing allow starts the system request; the answer
                                        // reaches the callback later through MainActivity.
                                        mainActivity.requestLocationPermission(origin, callback);
                                    }
                                })
                        .setNegativeButton(R.string.do_not_allow,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Declining in the app dialog denies access and asks the
                                        // WebView to retain that choice, without ever showing the
                                        // system prompt.
                                        callback.invoke(origin, false, true);
                                    }
                                });
                // Create dialog
                builder.show();
            } else {
                // permission has not been granted yet. Request it directly.
                mainActivity.requestLocationPermission(origin, callback);
            }
        } else {
            // permission is already granted
            // provide the result to the WebView
            callback.invoke(origin, true, true);
        }
    }

    @Override
    public boolean onCreateWindow(
            final WebView view,
            boolean isDialog,
            boolean isUserGesture,
            Message resultMsg
    ) {
        final Context context = view.getContext();
        // The temporary view is handed to the WebView as the new window but is never shown; it
        // only captures the first URL that window starts loading.
        final WebView newWebView = new WebView(context);
        newWebView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Open the new window's URL in the default browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The URL opens in the default browser app, and the temporary view is destroyed
                // right away so nothing stays inside this app.
                context.startActivity(browserIntent);
                view.destroy();
            }
        });
        // The transport in resultMsg.obj carries the new view back, and sendToTarget completes
        // window creation; returning true tells the WebView a window was supplied.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }
}
