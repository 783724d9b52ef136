/*
 * Checks that the page's showAppRating call, made through the ufandroid bridge, opens the app's
 * store listing. When the Play Store app can handle a market link, the listing opens in that app;
 * otherwise it opens on the web. The test registers resolvers with Robolectric's package manager
 * and reads back each started activity in turn.
 */
package com.belveno.lms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppRatingTest {

    /**
     * Builds a ResolveInfo for Robolectric's package manager to return for the market intent. The
     * package name is what the second half of the test compares with the started component.
     */
    private static ResolveInfo storeActivity(String packageName) {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = packageName + ".DetailsActivity";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = packageName;
        return store;
    }

    @Test
    public void showAppRatingOpensThePlayStoreAppElseItsSite() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        UFAndroidJavascriptInterface bridge = (UFAndroidJavascriptInterface) shadowOf(webView).getJavascriptInterface("ufandroid");
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belveno.lms"));

        // Only some other store answers the market link here, so the expected result is the web
        // listing over https, with the same id.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, storeActivity("com.other.store"));
        bridge.showAppRating();
        assertEquals("https://play.google.com/store/apps/details?id=com.belveno.lms", shadowActivity.getNextStartedActivity().getDataString());

        // From here on both resolvers are registered for the same intent. The expected intent
        // keeps the market scheme and targets the Play Store package, so the other store is passed
        // over.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, storeActivity("com.android.vending"));
        bridge.showAppRating();
        Intent store = shadowActivity.getNextStartedActivity();
        assertEquals("market://details?id=com.belveno.lms", store.getDataString());
        assertEquals("com.android.vending", store.getComponent().getPackageName());
    }
}
