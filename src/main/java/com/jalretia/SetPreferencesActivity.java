/*
 * Shows a PreferencesFragment as this activity's entire content, replacing whatever the content
 * view held before.
 */
package com.jalretia;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SetPreferencesActivity extends AppCompatActivity { 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
    }

}
