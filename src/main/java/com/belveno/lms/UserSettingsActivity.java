package com.belveno.lms;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user change the partner selector server, kept in the default shared preferences.
 */
public class UserSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_settings);
    }
}
