/*
 * Builds the lab settings screen. It removes the debug and burning groups, wires the miracast
 * entries to UiManager and to the system cast settings, and on each resume disables the entries
 * the current accessory type cannot use. Accessory types 1 and 2 keep every entry; any other value
 * disables five keys, marks them unsupported in their summary and clears their dependency.
 */
package com.melsalio.host.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import com.melsalio.host.R;
import com.melsalio.host.SettingsStore;
import com.melsalio.host.UiManager;

public class LabSettingsFragment extends PreferenceFragment {

    private void disablePreference(Preference preference) {
        // Keys not on the screen give null and are skipped.
        if (null != preference) {
            // The dependency is cleared first so that no other preference's state turns this entry
            // back on.
            preference.setDependency(null);
            preference.setEnabled(false);
            preference.setSummary(R.string.current_accessory_not_supported);
        }
    }

    private String[] getUnsupportedKeys() {
        // Types 1 and 2 return an empty array, so onResume disables nothing.
        int accessoryType = SettingsStore.getAccessoryType(getContext());
        if (1 == accessoryType
                || 2 == accessoryType) {
            return new String[]{};
        } else {
            return new String[]{
                    "key_debug_burning_consistent",
                    "key_debug_burning_intermittent",
                    "key_debug_burning_off",
                    "key_debug_disable_otg",
                    "key_miracast_group",
            };
        }
    }

    private boolean startMiracast(Preference preference) {
        UiManager uiManager = UiManager.getInstance();
        if (null != uiManager) {
            // Does nothing when UiManager has no instance, but the click is still handled.
            uiManager.startWfd(getActivity());
        }
        return true;
    }

    private boolean stopMiracast(Preference preference) {
        UiManager uiManager = UiManager.getInstance();
        if (null != uiManager) {
            uiManager.stopWfd(getActivity());
        }
        return true;
    }

    private boolean openCastSettings(Preference preference) {
        Intent intent = new Intent(Settings.ACTION_CAST_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Any exception from the launch is ignored, and the click still counts as handled.
            startActivity(intent);
        } catch (Exception ignored) {
        }

        return true;
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.lab_settings);

        // remove debug group
        getPreferenceScreen().removePreference(findPreference("key_adv_settings_debug_group"));

        // miracast
        findPreference("key_start_miracast").setOnPreferenceClickListener(this::startMiracast);
        findPreference("key_stop_miracast").setOnPreferenceClickListener(this::stopMiracast);
        findPreference("key_goto_miracast").setOnPreferenceClickListener(this::openCastSettings);

        getPreferenceScreen().removePreference(findPreference("key_lab_settings_burning_group"));

    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on each resume, so a change of accessory type is applied when the user comes
        // back.
        String[] unsupported = getUnsupportedKeys();
        for (String key : unsupported) {
            disablePreference(findPreference(key));
        }
    }
}
