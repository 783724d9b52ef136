package com.belveno.lms;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import org.json.JSONObject;

/**
 * Bridge between the WebView's JavaScript and this Android app.
 *
 * The methods annotated with @JavascriptInterface can be
 * triggered from the UF web app.
 */
public class UFAndroidJavascriptInterface extends ContextWrapper {

    private static final String TAG = "JavascriptInterface";

    public UFAndroidJavascriptInterface(Context base) {
        super(base);
    }

    /**
     * This is called by UF when the user has been authenticated.
     */
    @JavascriptInterface
    public void authenticated(final String jsonString) {

        // Runs on the WebView's background bridge thread, not the UI thread. Input that is not
        // valid JSON is logged and dropped, and nothing is broadcast.
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return;
        }

        // Not the "newDeviceIdToken" action that BelveNoFirebaseMessagingService sends with a
        // "deviceIdToken" extra, so listeners get either the partner/auth extras or the device
        // token, never both in one intent.
        Intent intent = new Intent("authenticated");
        // A missing key gives a null extra rather than an empty string.
        intent.putExtra("partnerCode", jsonObject.optString("partnerCode", null));
        intent.putExtra("authorizationToken", jsonObject.optString("authorizationToken", null));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * This is called by UF when the user is prompted to
     * rate the app.
     */
    @JavascriptInterface
    public void showAppRating() {

        Context appCtx = this.getBaseContext();
        String appPackageName = appCtx.getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));

        /**
         * We launch the play store to display the rating.  If the play
         * store app is not installed, we open the play store site
         * instead.
         */
        boolean marketFound = false;
        PackageManager packageManager = appCtx.getPackageManager();
        List<ResolveInfo> otherApps = packageManager.queryIntentActivities(marketIntent, 0);
        for (ResolveInfo otherApp: otherApps) {

            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // The store opens in its own task, leaving this app's back stack alone.
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The explicit component makes the intent skip the chooser and go straight to the
                // Play Store.
                marketIntent.setComponent(componentName);
                appCtx.startActivity(marketIntent);
                marketFound = true;
                break;
            }
        }

        // Falls back to the browser when no Play Store activity resolved the market intent.
        if (!marketFound) {
            Intent webIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
            );
            appCtx.startActivity(webIntent);
        }
    }

}
