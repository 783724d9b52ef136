/*
 * Hosts a partner web application in a WebView whose address comes from a user preference, and
 * links it to push notifications and device location. onCreate configures and loads the WebView,
 * adds a JavaScript bridge named "ufandroid", and registers one result launcher shared by the
 * error and settings screens. While the activity is resumed, a local broadcast receiver sends
 * authentication and new-token events to device-token registration, and push payloads to a system
 * notification. A redirect link in a launching intent opens in the WebView only when it is https
 * on a listed host. The MainModel flag, set when the error screen opens and reset in the launcher
 * callback, stops error screens from stacking.
 */
package com.belveno.lms;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belveno.lms.task.RegisterDeviceTokenTask;
import com.belveno.lms.util.NotificationUtil;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the partner web application in a WebView and handles push notifications.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * 1000 ms × 60 × 60 × 4 = 14,400,000 ms; onPostResume reloads the home page once at least this
     * long has passed since the previous resume.
     */
    private static final long SHOW_HOME_PAGE_INTERVAL = 1000 * 60 * 60 * 4; // 4 Hours

    /**
     * Registered in onCreate and used for both ErrorActivity and UserSettingsActivity, so one
     * callback handles the return from either.
     */
    private ActivityResultLauncher<Intent> errorRequestActivityResultLauncher;
    /**
     * Built once in onCreate, registered in onResume and unregistered in onPause, so broadcasts
     * are handled only while the activity is in the foreground.
     */
    private BroadcastReceiver broadcastReceiver;
    private WebView webView;
    private long lastActivated;
    private int webViewProgress;
    /**
     * Origin and callback of the latest WebView location prompt, kept across the permission dialog
     * so onRequestPermissionsResult can answer it; a newer request replaces both.
     */
    private String mGeoLocationRequestOrigin;
    private GeolocationPermissions.Callback mGeoLocationCallback;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 100;

    /**
     * Hosts a notification link may open; a host matches an entry when it is equal to it or is a
     * subdomain of it.
     */
    private static final String[] supportedHosts = {"vendor.example", "customer-one.example", "customer-two.example", "customer-three.example", "customer-four.example", "microsoftonline.com"};

    /**
     * Constructor.
     */
    public MainActivity() {
        this.lastActivated = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only show the action bar when developer options are enabled
        int devSettings = Settings.Secure.getInt(getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (devSettings != 0) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }

        String partnerHomePage = getPartnerHomePage();
        webView = findViewById(R.id.activity_main_webview);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Appends an app token and the build's version name to the default user agent, so each
        // request from the WebView carries them.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() +
                " BelveNoAndroidApp/" + BuildConfig.VERSION_NAME);
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Start without any session cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // The null callback means no completion notice is wanted; flush writes the cleared cookie
        // store to disk before the first page load.
        cookieManager.removeSessionCookies(null);
        cookieManager.flush();
        webView.setWebChromeClient(new MainWebChromeClient(this));
        webView.setWebViewClient(new MainWebViewClient(this, partnerHomePage));
        webView.loadUrl(partnerHomePage);

        broadcastReceiver = this.createBroadcastReceiver();

        addUFAndroidScript();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String redirectHref = extras.getString(Config.PUSH_NOTIFICATION_REDIRECT_HREF, null);
            // Only a nonblank link not starting with file: is passed on;
            // handlePushNotificationClicked then further requires https and a listed host.
            if (redirectHref != null && !redirectHref.trim().isEmpty() && !redirectHref.trim().startsWith("file:")) {
                this.handlePushNotificationClicked(redirectHref);
            }
        }

        // Set up the activity result launcher for the error activity
        errorRequestActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Resets the flag for any result, including one from settings, so showErrorActivity
            // can open the error screen again.
            MainModel.getInstance().setCurrentActivity(MainModel.ActivityType.MAIN);

            // ErrorActivity returns RELOAD_PAGE_RESULT from both back and retry; other result
            // codes leave the page as it is.
            if (result.getResultCode() == ErrorActivity.RELOAD_PAGE_RESULT) {
                webView.reload();
            }
        });
    }

    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Authentication and new-token broadcasts both trigger registration, using the
                // partner code and authorization token carried as extras.
                if (intent.getAction().equals(Config.AUTHENTICATED_BROADCAST_ACTION) || intent.getAction().equals(Config.NEW_DEVICE_ID_TOKEN_BROADCAST_ACTION)) {
                    MainActivity.this.registerDeviceTokenWithServer(intent.getStringExtra(Config.PARTNER_CODE_KEY), intent.getStringExtra(Config.AUTHORIZATION_TOKEN_KEY));
                } else if (intent.getAction().equals(Config.PUSH_NOTIFICATION_MESSAGE_BROADCAST_ACTION)) {
                    MainActivity.this.handlePushNotification(intent.getStringExtra(Config.PUSH_NOTIFICATION_BUNDLE_KEY));
                }
            }
        };
    }

    private void addUFAndroidScript() {
        webView.addJavascriptInterface(new UFAndroidJavascriptInterface(this), "ufandroid");
    }

    /**
     * Registers only when both values are nonblank and a device token is already stored in
     * preferences; otherwise it returns without doing anything.
     */
    private void registerDeviceTokenWithServer(String partnerCode, String authorizationToken) {
        if (partnerCode != null && partnerCode.trim().length() > 0 &&
            authorizationToken != null && authorizationToken.trim().length() > 0) {
            SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences(Config.PREFERENCE_FILE_KEY, MODE_PRIVATE);
            if (sharedPreferences != null) {
                String deviceIdToken = sharedPreferences.getString(Config.DEVICE_ID_TOKEN_PREFERENCE_KEY, null);
                if (deviceIdToken != null) {
                    // For partner code abc the URL is the server preference, then the registration
                    // path, then /abc; the token is sent as an authorization-token= pair.
                    String registrationUrl = getPartnerPushNotificationRegistrationUrl(partnerCode);
                    (new RegisterDeviceTokenTask()).execute(registrationUrl, deviceIdToken, "authorization-token=" + authorizationToken);
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            String redirectHref = extras.getString(Config.PUSH_NOTIFICATION_REDIRECT_HREF, null);
            if (redirectHref != null && !redirectHref.trim().isEmpty()) {
                this.handlePushNotificationClicked(redirectHref);
            }
        }
    }

    /**
     * Only an https link whose host is listed, or is a subdomain of a listed host, is loaded.
     * Other links and links with no host are ignored, and an unparsable link is only logged.
     */
    private void handlePushNotificationClicked(String redirectHref) {
        try {
            URI redirect = new URI(redirectHref);
            if ("https".equalsIgnoreCase(redirect.getScheme())) {
                String host = redirect.getHost();
                if (host != null) {
                    for (String supportedHost : supportedHosts) {
                        // For host app.vendor.example the suffix .vendor.example matches; for
                        // othervendor.example neither equality nor the dot-prefixed suffix
                        // matches, so the leading dot keeps look-alike hosts out.
                        if (host.equals(supportedHost) || host.endsWith("." + supportedHost)) {
                            webView.loadUrl(redirectHref);
                        }
                    }
                }
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Parses the payload as JSON and shows a notification from its title and body, each defaulting
     * to empty. With no data object the redirect is null, while a data object lacking the key
     * yields an empty string.
     */
    private void handlePushNotification(String message) {
        try {
            JSONObject json = new JSONObject(message);

            JSONObject data = json.optJSONObject("data");
            String redirectHref = data != null ? data.optString(Config.PUSH_NOTIFICATION_REDIRECT_HREF) : null;

            NotificationUtil.showNotification(this, json.optString("title", ""), json.optString("body", ""), redirectHref);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onPause removes all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(Config.AUTHENTICATED_BROADCAST_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(Config.PUSH_NOTIFICATION_MESSAGE_BROADCAST_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(Config.NEW_DEVICE_ID_TOKEN_BROADCAST_ACTION));
        // Any notifications still showing are cleared when the activity comes to the foreground.
        NotificationUtil.clearNotifications(getApplicationContext());
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.menu_settings) {
            Intent settingsIntent = new Intent(this, UserSettingsActivity.class);
            errorRequestActivityResultLauncher.launch(settingsIntent);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Dispatch a 'backbutton' event so the page can handle the back button itself.
        webView.evaluateJavascript("document.dispatchEvent(new Event('backbutton'))", null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // If the last resume was 14,400,000 ms or more ago, the home page is reloaded, replacing
        // whatever page the user had navigated to.
        if (System.currentTimeMillis() - this.lastActivated >= SHOW_HOME_PAGE_INTERVAL) {
            // It's been a while; go back to the landing page.
            this.webView.loadUrl(this.getPartnerHomePage());
        }

        this.lastActivated = System.currentTimeMillis();
    }

    public int getWebViewProgress() {
        return webViewProgress;
    }

    public void setWebViewProgress(int webViewProgress) {
        this.webViewProgress = webViewProgress;
    }

    public void showErrorActivity() {
        // The flag stops a second error screen from opening while one is showing; the launcher
        // callback sets it back to MAIN.
        if (MainModel.getInstance().getCurrentActivity() != MainModel.ActivityType.ERROR) {
            MainModel.getInstance().setCurrentActivity(MainModel.ActivityType.ERROR);
            Intent errorIntent = new Intent(this, ErrorActivity.class);
            errorRequestActivityResultLauncher.launch(errorIntent);
        }
    }

    /**
     * Falls back to the default when the stored value is null or blank, then drops a single
     * trailing slash, so a value ending in two slashes still ends in one.
     */
    private String getPartnerServerPreference() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String server = sharedPreferences.getString(Config.PARTNER_SELECTOR_SERVER_PREFERENCE_KEY, Config.PARTNER_SELECTOR_SERVER_PREFERENCE_DEFAULT);

        if (server == null || server.trim().isEmpty()) {
            // Invalid user preference.
            server = Config.PARTNER_SELECTOR_SERVER_PREFERENCE_DEFAULT;
        }

        // Remove any trailing slash.
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    private String getPartnerHomePage() {
        // Reads the preference at call time, so a changed server setting takes effect at the next
        // onCreate or four-hour reload.
        return this.getPartnerServerPreference() + Config.PARTNER_SELECTOR_SERVER_PARTNER_HOME_PAGE_PATH;
    }

    private  String getPartnerPushNotificationRegistrationUrl(String partnerCode) {
        return this.getPartnerServerPreference() + Config.PARTNER_SELECTOR_SERVER_PUSH_NOTIFICATION_REGISTRATION_PATH + "/" + partnerCode;
    }

    public void requestLocationPermission(String origin,
                                          GeolocationPermissions.Callback callback) {

        mGeoLocationRequestOrigin = origin;
        mGeoLocationCallback = callback;

        // Asks for fine location with request code 100, which onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_LOCATION);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // An empty result array, as when the request is interrupted, counts as a denial;
                // the third argument of invoke tells the WebView whether to remember the decision
                // for that origin.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // user has allowed this permission
                    if (mGeoLocationCallback != null) {
                        // call back to web chrome client
                        mGeoLocationCallback.invoke(mGeoLocationRequestOrigin, true, true);
                    }
                } else {
                    // user has not allowed this permission
                    if (mGeoLocationCallback != null) {
                        // call back to web chrome client
                        mGeoLocationCallback.invoke(mGeoLocationRequestOrigin, false, false);
                    }
                }
            }
        }
    }
}
