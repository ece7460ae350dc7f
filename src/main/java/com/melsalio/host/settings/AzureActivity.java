/*
 * Shows engine settings in the shared settings layout: it turns on the action bar's up arrow when
 * there is an action bar and adds the fragment from createFragment to preference_root, which
 * subclasses override to host another engine's settings.
 */
package com.melsalio.host.settings;

import android.app.Fragment;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melsalio.host.R;

/**
 * Hosts the Azure engine's settings; home-as-up returns to Settings.
 */
public class AzureActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Only on a fresh start; after recreation the fragment manager restores the fragment, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.preference_root, createFragment()).commit();
        }
    }

    protected Fragment createFragment() {
        return new AzureSettingsFragment();
    }
}
