package com.jalroren.downloader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The two switches that the screens read from MainActivity.preferences. */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
