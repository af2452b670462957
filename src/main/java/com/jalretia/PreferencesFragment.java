/*
 * Fragment that builds its settings screen from the preferences XML resource, starting at the
 * given root key.
 */
package com.jalretia;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import org.sacu.mobile.R;

public class PreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
