/*
 * Applies the stored display language to the resources before any layout is inflated. It adds the
 * main settings fragment only on a fresh start, because after a recreation the fragment manager
 * restores it. Shared-preference changes are listened to only between onResume and onPause.
 */
package com.melsalio.host.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melsalio.host.R;
import com.melsalio.host.SettingsStore;
import com.melsalio.host.UiManager;

import java.util.Locale;

/**
 * Hosts the main settings fragment and the screens its entries name (android:fragment), and
 * rebuilds itself when the display language preference changes.
 */
public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        PreferenceFragment.OnPreferenceStartFragmentCallback {

    /**
     * The resources' configuration is changed in place. This runs before setContentView so that
     * inflated layouts and fragments load strings in the chosen locale.
     */
    private void setAppLocale(Locale targetLocale) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(targetLocale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAppLocale(UiManager.localeFor(SettingsStore.getDisplayLanguage(this)));
        setContentView(R.layout.activity_settings);
        ActionBar actionbar = getSupportActionBar();
        FragmentManager fm = getFragmentManager();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            // The Google TTS screen puts its switch in the action bar; it shows with that screen only.
            fm.addOnBackStackChangedListener(() -> actionbar.setDisplayShowCustomEnabled(
                    fm.findFragmentById(R.id.preference_root) instanceof GoogleTtsSettingsFragment));
        }

        if (savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();
            MainSettingsFragment mainSettingsFragment = new MainSettingsFragment();
            ft.add(R.id.preference_root, mainSettingsFragment);
            ft.commit();
        }
    }

    /**
     * Opens an entry's screen in place of the current one; back returns to it.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // The fragment class comes from the entry's fragment name, and its arguments come from the
        // entry's extras.
        Fragment fragment = Fragment.instantiate(this, pref.getFragment(), pref.getExtras());
        getFragmentManager().beginTransaction().replace(R.id.preference_root, fragment).addToBackStack(null).commit();
        return true;
    }

    @Override
    protected void onPause() {
        SettingsStore.unregisterPreferenceListener(this, this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here pairs with the unregistration in onPause, so changes made while the
        // screen is hidden are not handled.
        SettingsStore.registerPreferenceListener(this, this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("key_display_language".equals(key)) {
            // Relaunching with the same intent reruns onCreate, which applies the newly stored
            // locale. UiManager is then told to sync the language.
            finish();
            startActivity(getIntent());
            UiManager um = UiManager.getInstance();
            if (um != null) {
                um.syncLanguage();
            }
        }
    }
}
