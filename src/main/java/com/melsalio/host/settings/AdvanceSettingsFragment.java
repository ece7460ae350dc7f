/*
 * Shows the advanced settings screen and adjusts which entries appear and which are enabled.
 * onCreate loads the XML, binds live summaries for two list entries, removes entries that do not
 * apply, and takes control of the keep-history switch so that turning it off needs a confirmation.
 * onResume runs on every return to the screen. It disables the entries the current accessory type
 * cannot use, and it enables or disables TTS volume depending on whether Google TTS is both
 * selected and installed.
 */
package com.melsalio.host.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.melsalio.host.ConfigConstants;
import com.melsalio.host.R;
import com.melsalio.host.SettingsStore;
import com.melsalio.host.datamodel.HearBySeeDatabase;

public class AdvanceSettingsFragment extends PreferenceFragment {
    /**
     * A list entry's summary becomes the label at the value's index in its entries, or null when
     * the value is not one of its entry values. Any other entry shows the raw string. Returning
     * true lets the new value be saved.
     */
    private final Preference.OnPreferenceChangeListener preferenceChangeListener = (preference, newValue) -> {
        String stringValue = newValue.toString();
        CharSequence newSummary = stringValue;
        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            newSummary = index >= 0
                    ? listPreference.getEntries()[index]
                    : null;
        }
        preference.setSummary(newSummary);
        return true;
    };

    /**
     * Calling the listener once with the stored string makes the summary show the saved value
     * before the user changes anything. A null preference is ignored, so keys that the XML does
     * not hold are skipped.
     */
    private void bindSummary(Preference preference) {
        if (preference == null) {
            return;
        }
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        String storedValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), "");

        // The stored string is read with an empty default, so a key with no saved value goes
        // through the listener as an empty string.
        preferenceChangeListener.onPreferenceChange(preference, storedValue);
    }

    /**
     * The dependency is cleared first because a dependent preference takes its enabled state from
     * its parent switch, which could otherwise re-enable it. The summary is then replaced with the
     * not-supported text.
     */
    private void disablePreference(Preference pref) {
        if (pref != null) {
            pref.setDependency(null);
            pref.setEnabled(false);
            pref.setSummary(R.string.current_accessory_not_supported);
        }
    }

    /**
     * Clears any dependency so enabling is not overridden by a parent switch, and the
     * not-supported summary that disablePreference may have set.
     */
    private void enablePreference(Preference pref) {
        if (pref != null) {
            pref.setDependency(null);
            pref.setEnabled(true);
            pref.setSummary(null);
        }
    }
    /**
     * Types 1 and 2 disable nothing. Type 4 disables four display-related entries. Any other type
     * disables those four plus the TTS output device; for example, type 3 returns five keys.
     */
    private String[] getUnsupportedKeys() {
        int accessoryType = SettingsStore.getAccessoryType(getContext());
        switch (accessoryType) {
            case 1:
            case 2:
                return new String[] {};
            case 4:
                return new String[] {
                        "key_glasses_brightness",
                        "key_accessory_font_size",
                        "key_display_region",
                        "key_focus_mode",
                };
            default:
                return new String[] {
                        "key_glasses_brightness",
                        "key_accessory_font_size",
                        "key_display_region",
                        "key_tts_output_device",
                        "key_focus_mode",
                };
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.advance_settings);

        bindSummary(findPreference("key_accessory_font_size"));
        bindSummary(findPreference("key_tts_output_device"));

        // When phone-mic support is turned off in the build config, the entry is removed from the
        // screen rather than just disabled.
        if (!ConfigConstants.PHONE_MIC_ENABLED) {
            PreferenceScreen root = getPreferenceScreen();
            Preference pref = findPreference("key_use_phone_mic");
            root.removePreference(pref);
        }

        // Keep Recognized History Locally preference click: confirm before turning it off.
        SwitchPreference keepRecognizedHistoryLocallyPref = (SwitchPreference) findPreference("key_keep_recognized_history_locally");
        // Rejecting every change stops the switch from toggling itself. Its stored value then
        // changes only in the click listener below, which runs after this veto.
        keepRecognizedHistoryLocallyPref.setOnPreferenceChangeListener((pref, newValue) -> false);
        keepRecognizedHistoryLocallyPref.setOnPreferenceClickListener((pref) -> {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The stored value is still the old one here, because the change listener vetoed the
            // toggle.
            boolean keepHistory = sp.getBoolean("key_keep_recognized_history_locally", false);
            // Turning history off is confirmed first. OK stores false, unchecks the switch and
            // deletes all records on a new thread to keep database work off the main thread.
            // Cancel, or dismissing the dialog, leaves history on.
            if (keepHistory) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.pref_keep_history_warning);
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    sp.edit().putBoolean("key_keep_recognized_history_locally", false).apply();
                    keepRecognizedHistoryLocallyPref.setChecked(false);
                    new Thread(() -> HearBySeeDatabase.getInstance().recognizedRecordDao().deleteAll()).start();
                });
                builder.setCancelable(true);
                builder.show();
            } else {
                // Turning history on needs no confirmation. The value is written and the switch is
                // checked by hand, since its own toggle was vetoed.
                sp.edit().putBoolean("key_keep_recognized_history_locally", true).apply();
                keepRecognizedHistoryLocallyPref.setChecked(true);
            }
            return true;
        });

        // The lab group entry is removed on every create.
        if (true) {
            PreferenceScreen root = getPreferenceScreen();
            Preference pref = findPreference("key_hear_by_see_lab_group");
            root.removePreference(pref);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Google TTS package is looked up only when Google TTS is selected. getPackageInfo
        // throws NameNotFoundException when the package is not installed.
        boolean useGoogleTts = SettingsStore.isUseGoogleTts(getContext());
        // This starts as true and is only read together with useGoogleTts, so its value matters
        // only when Google TTS is selected.
        boolean hasGoogleTtsInstalled = true;
        if (useGoogleTts) {
            PackageManager packageManager = getContext().getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.tts", 0);
                hasGoogleTtsInstalled = packageInfo != null;
            } catch (PackageManager.NameNotFoundException e) {
                hasGoogleTtsInstalled = false;
            }
        }

        // This runs on each resume, so an accessory type changed elsewhere is reflected when the
        // user comes back. Only disablePreference is applied to these keys here.
        String [] keys = getUnsupportedKeys();
        for (String key : keys) {
            disablePreference(findPreference(key));
        }

        // TTS volume is disabled only when Google TTS is selected and installed. Otherwise
        // enablePreference re-enables it and clears any not-supported summary left by an earlier
        // resume.
        if (useGoogleTts && hasGoogleTtsInstalled) {
            disablePreference(findPreference("key_tts_volume"));
        } else {
            enablePreference(findPreference("key_tts_volume"));
        }
    }
}
