/*
 * Shows an error screen with an optional message and sends the caller a reload result when it is
 * left. The message comes from the "errorMessage" intent extra. The action bar, and with it the
 * settings menu, appears only when developer options are on. Back and the retry handler both
 * finish with RELOAD_PAGE_RESULT, so the launching screen reloads its page either way.
 */
package com.belveno.lms;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ErrorActivity extends AppCompatActivity {

    /**
     * Request code for opening the settings screen from here; it shares the value 1 with
     * RELOAD_PAGE_RESULT.
     */
    public static final int ERROR_REQUEST = 1;
    public static final int RELOAD_PAGE_RESULT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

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

        // Without the extra, the label keeps the text from the layout.
        if (getIntent().hasExtra("errorMessage")) {
            String errorMessage = getIntent().getStringExtra("errorMessage");
            TextView errorMessageLabel = findViewById(R.id.errorMessageLabel);
            errorMessageLabel.setText(errorMessage);
        }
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
            startActivityForResult(settingsIntent, ERROR_REQUEST);
        }

        // Returns true for every item, so each selection counts as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(RELOAD_PAGE_RESULT);
        finish();
    }

    public void retryClicked(View v) {
        setResult(RELOAD_PAGE_RESULT);
        finish();
    }

}
