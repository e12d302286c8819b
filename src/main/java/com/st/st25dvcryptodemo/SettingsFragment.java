package com.st.st25dvcryptodemo;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Fragment to create the preference fragment within the "Settings" activity
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Values edited here go to the default shared preferences, the store MyApplication reads.
        addPreferencesFromResource(R.xml.preferences);
    }
}
