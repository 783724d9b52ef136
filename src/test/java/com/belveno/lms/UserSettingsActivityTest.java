/*
 * Follows the developer-only path from MainActivity's options menu to the settings screen and
 * edits the partner selector server preference there. It then checks which home page a freshly
 * built MainActivity loads. A blank value is expected to fall back to the default server.
 */
package com.belveno.lms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.provider.Settings;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {

    /**
     * Each call builds a new MainActivity, so it reads whatever the preference holds at that
     * moment.
     */
    private static String homePageOfNextStart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.activity_main_webview)).getLastLoadedUrl();
    }

    @Test
    public void settingsItemOpensTheServerSettingThatTheNextStartLoads() {
        // Developer options are turned on first; this is the state in which MainActivity shows its
        // action bar.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill, so the settings item
        // can be found by id and selected.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserSettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class, settingsIntent).setup().get();
        EditTextPreference server = (EditTextPreference) settings.findPreference(Config.PARTNER_SELECTOR_SERVER_PREFERENCE_KEY);
        assertEquals(Config.PARTNER_SELECTOR_SERVER_PREFERENCE_DEFAULT, server.getText());

        // The home page is the server value plus partner-home-page, and the trailing slash is
        // expected not to be doubled.
        server.setText("https://other.vendor.example/");
        assertEquals("https://other.vendor.example/partner-home-page", homePageOfNextStart());

        // A single space counts as blank, so the default server is used.
        server.setText(" ");
        assertEquals(Config.PARTNER_SELECTOR_SERVER_PREFERENCE_DEFAULT + "/partner-home-page", homePageOfNextStart());
    }
}
