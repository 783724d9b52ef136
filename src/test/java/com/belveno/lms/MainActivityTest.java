package com.belveno.lms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launchLoadsThePartnerHomePageWithTheBridge() {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.activity_main_webview);

        assertEquals("https://partner-selector.vendor.example/partner-home-page", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("ufandroid"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" BelveNoAndroidApp/1.3.0"));
        assertFalse(activity.getSupportActionBar().isShowing());

        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertTrue(launch().getSupportActionBar().isShowing());
    }
}
