/*
 * Shows the settings screen of a second speech engine. Summaries follow each list's chosen entry,
 * and the accent setting is enabled only while the recognition language is "zh_cn". onCreate loads
 * the XML, writes defaults and binds the three summaries. onResume applies the accent rule again
 * and disables the text-to-speech category when the Google TTS switch in SettingsStore is on and
 * its package is installed.
 */
package com.melsalio.host.settings;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.melsalio.host.R;
import com.melsalio.host.SettingsStore;

public class IflytekSettingsFragment extends PreferenceFragment {
    private SharedPreferences prefs;
    /**
     * One listener serves all three bound preferences; it sets each one's summary and the
     * accent-enable rule.
     */
    private final Preference.OnPreferenceChangeListener changeListener = (preference, value) -> onPreferenceChanged(preference, value);

    private void bindSummary(final Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);

        String value = prefs.getString(preference.getKey(), "");
        // Runs the listener once by hand so the summary shows before any change. A missing key
        // gives "", which matches no list entry and leaves a null summary.
        changeListener.onPreferenceChange(preference, value);
    }

    private boolean onPreferenceChanged(final Preference preference, final Object value) {
        String stringValue = value.toString();
        CharSequence summary = stringValue;
        // This runs on the pending value before it is saved, so the accent entry follows the new
        // choice at once.
        if ("key_iflytek_recognition_language".equals(preference.getKey())) {
            boolean chinese = "zh_cn".equals(summary);

            Preference pref = findPreference("key_iflytek_accent_language");
            pref.setEnabled(chinese);
        }

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            // findIndexOfValue returns -1 for an unknown value, which clears the summary.
            // Otherwise the entry's label is shown, not its stored value.
            summary = index >= 0 ? listPreference.getEntries()[index] : null;
        }
        preference.setSummary(summary);
        // Returning true lets the preference save the new value.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        addPreferencesFromResource(R.xml.iflytek_settings);
        // With readAgain false, defaults are written only once. They are written before
        // bindSummary reads prefs, so the first summaries show the defaults.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.iflytek_settings, false);

        bindSummary(findPreference("key_iflytek_recognition_language"));
        bindSummary(findPreference("key_iflytek_accent_language"));
        bindSummary(findPreference("key_iflytek_tts_speaker"));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An unset value counts as "zh_cn", so the accent entry starts enabled.
        String recognitionLanguage = prefs.getString("key_iflytek_recognition_language", "zh_cn");
        boolean isChinese = "zh_cn".equals(recognitionLanguage);
        Preference pref = findPreference("key_iflytek_accent_language");
        pref.setEnabled(isChinese);

        // disable TTS category if Google TTS engine is available and enabled
        boolean googleTtsAvailable = false;
        boolean googleTtsEnabled = SettingsStore.isUseGoogleTts(getContext());
        // The package lookup runs only when the switch is on. When the switch is off, the category
        // stays enabled whether or not the package is installed.
        if(googleTtsEnabled){
            PackageManager pm = getContext().getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo("com.google.android.tts", 0);
                if (pi != null) {
                    googleTtsAvailable = true;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        Preference iflytekTtsCategory = findPreference("key_iflytek_tts_category");
        if (googleTtsEnabled && googleTtsAvailable) {
            iflytekTtsCategory.setEnabled(false);
            // The category title gets the Google TTS label added in parentheses, to show why it is
            // disabled.
            iflytekTtsCategory.setTitle(getString(R.string.pref_category_text_to_speech) + " (" + getString(R.string.pref_google_tts_enable) + ")");
        } else {
            iflytekTtsCategory.setEnabled(true);
            iflytekTtsCategory.setTitle(R.string.pref_category_text_to_speech);
        }
    }
}
