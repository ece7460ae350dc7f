/*
 * Builds the settings screen for the Google text-to-speech engine. It shows the installed engine
 * version, lists voice locales on demand and links to the engine's voice-data installer, or to the
 * store page when the package is missing. The enable switch is moved into the action bar when
 * there is one, and its state is kept in SettingsStore. Each onResume checks the package again and
 * creates a TextToSpeech bound to it, and onPause shuts that engine down. The locale dialogs work
 * only between those two calls, and only after the init callback has reported success.
 */
package com.melsalio.host.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.melsalio.host.R;
import com.melsalio.host.SettingsStore;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class GoogleTtsSettingsFragment extends PreferenceFragment {
    private final Logger logger = LoggerFactory.getLogger("GoogleTTSSettingsFragment");


    private TextToSpeech tts;
    /**
     * Only onTtsInit writes this flag. Both list handlers need it to be true and tts to be
     * non-null before they read any voices.
     */
    private boolean ttsReady = false;

    private SwitchCompat googleTtsSwitch;
    /**
     * A no-op listener shared by both locale dialogs, for their items and their OK button.
     * AlertDialog closes itself on an item tap, so any tap just dismisses the list.
     */
    private final DialogInterface.OnClickListener emptyClickListener = (dialog, which) -> {

    };


    /**
     * Writes the new state straight to SettingsStore. onResume reads it back to sync the switches.
     */
    private void onGoogleTtsToggled(CompoundButton buttonView, boolean isChecked) {
        SettingsStore.setUseGoogleTts(getContext(), isChecked);
    }

    /**
     * Called once for each engine created in onResume. Any status other than SUCCESS leaves the
     * flag false, so the list entries show the failure toast instead of a dialog.
     */
    private void onTtsInit(int status) {
        ttsReady = status == TextToSpeech.SUCCESS;
    }

    /**
     * Gathers the locales of offline voices, keeps one per Locale.toString() and shows their
     * display names in the device's current language, sorted in a dialog. For example, two en_US
     * voices and one en_GB voice on an English system give "English (United Kingdom)" and "English
     * (United States)". Returns true so the click counts as handled.
     */
    private boolean showSupportedLanguages(Preference preference) {
        int i = 0;
        if (null != tts && ttsReady) {
            List<String> locales = new ArrayList<>();
            Set<String> added = new HashSet<>();

            Set<Voice> vs = tts.getVoices();
            if (null != vs && vs.size() > 0) {
                Locale systemLanguage = getContext().getResources().getConfiguration().locale;
                for (Voice v : vs) {
                    // Drops voices that need the network and voices whose feature set contains
                    // "legacySetLanguageVoice".
                    if (v.isNetworkConnectionRequired() || v.getFeatures().contains("legacySetLanguageVoice")) {
                        continue;
                    }
                    Locale l = v.getLocale();
                    // HashSet.add returns false for a locale already seen, so several voices with
                    // the same locale add one name only.
                    if (added.add(l.toString())) {
                        locales.add(l.getDisplayName(systemLanguage));
                    }
                }
            }


            if (locales.size() > 0) {
                // The sort runs on the localized names, so the order changes with the system
                // language.
                Collections.sort(locales);
                // setItems takes an array, so the sorted list is copied into it, with i counting
                // up from the zero set at the top.
                String[] displayNames = new String[locales.size()];
                for (String locale : locales) {
                    displayNames[i] = locale;
                    ++i;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.pref_google_tts_supported_language);
                builder.setItems(displayNames, emptyClickListener);
                builder.setPositiveButton(android.R.string.ok, emptyClickListener);
                builder.create().show();
            } else {
                // An empty result only logs a warning; the user sees no dialog and no toast.
                logger.warn("TODO: empty locales");
            }
        } else {
            // Reached when the package is missing, when the screen is paused, or when init has not
            // yet reported success.
            Toast.makeText(getContext(), R.string.init_google_tts_engine_failed, Toast.LENGTH_SHORT).show();
        }


        return true;
    }

    /**
     * Same steps as showSupportedLanguages, but voices whose features contain "notInstalled" are
     * also skipped. Only voices with data already on the device are listed, under the
     * downloaded-language title.
     */
    private boolean showDownloadedLanguages(Preference preference) {
        int i = 0;
        if (null != tts && ttsReady) {
            List<String> locales = new ArrayList<>();
            Set<String> added = new HashSet<>();

            Set<Voice> vs = tts.getVoices();
            if (null != vs && vs.size() > 0) {
                Locale systemLanguage = getContext().getResources().getConfiguration().locale;
                for (Voice v : vs) {
                    if (v.isNetworkConnectionRequired()
                            || v.getFeatures().contains("legacySetLanguageVoice")
                            || v.getFeatures().contains("notInstalled")
                    ) {
                        continue;
                    }
                    Locale l = v.getLocale();
                    if (added.add(l.toString())) {
                        locales.add(l.getDisplayName(systemLanguage));
                    }
                }
            }


            if (locales.size() > 0) {
                Collections.sort(locales);
                String[] displayNames = new String[locales.size()];
                for (String locale : locales) {
                    displayNames[i] = locale;
                    ++i;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.pref_google_tts_downloaded_language);
                builder.setItems(displayNames, emptyClickListener);
                builder.setPositiveButton(android.R.string.ok, emptyClickListener);
                builder.create().show();
            } else {
                logger.warn("TODO: empty locales");
            }
        } else {
            Toast.makeText(getContext(), R.string.init_google_tts_engine_failed, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Gets the voice-data install intent built in onResume, already limited to the Google package.
     * It adds FLAG_ACTIVITY_NEW_TASK and returns true.
     */
    private boolean launchIntent(Intent installIntent, Preference preference) {
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(installIntent);
        return true;
    }

    /**
     * First tries the store app through the market scheme. If no activity handles it,
     * ActivityNotFoundException sends the user to the web store page over https instead.
     */
    private boolean openGoogleTtsStore(Preference preference) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.google.android.tts"));
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
            startActivity(intent);
        }
        return true;
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.google_tts_settings);

        // The host activity must be an AppCompatActivity, or this cast throws ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        // With an action bar, the switch goes there and the list's own switch preference is
        // removed, so one control remains. Without an action bar the list preference stays and
        // onResume syncs it.
        if (actionBar != null) {
            // Google TTS 开关
            googleTtsSwitch = new SwitchCompat(getContext());
            // The stored state is set before the listener is attached, so this first setChecked
            // writes nothing back.
            googleTtsSwitch.setChecked(SettingsStore.isUseGoogleTts(getContext()));
            googleTtsSwitch.setOnCheckedChangeListener(this::onGoogleTtsToggled);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.CENTER_VERTICAL
            );

            actionBar.setCustomView(googleTtsSwitch, layoutParams);
            // The custom view is shown only once this flag is set.
            actionBar.setDisplayShowCustomEnabled(true);

            SwitchPreference useGoogleTtsPref = (SwitchPreference) findPreference("key_use_google_tts");
            if (null != useGoogleTtsPref) {
                getPreferenceScreen().removePreference(useGoogleTtsPref);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The package is checked on every resume, so returning from the store or the installer
        // refreshes the screen.
        PackageManager pm = getContext().getPackageManager();
        boolean googleTtsAvailable = false;
        String version = "";
        try {
            // NameNotFoundException means the package is not installed. The version stays empty
            // and googleTtsAvailable stays false.
            version = pm.getPackageInfo("com.google.android.tts", 0).versionName;
            googleTtsAvailable = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // This is null when onCreate removed it, and then only the action-bar switch gets synced.
        SwitchPreference useGoogleTtsPref = (SwitchPreference) findPreference("key_use_google_tts");
        if (null != useGoogleTtsPref) {
            useGoogleTtsPref.setChecked(SettingsStore.isUseGoogleTts(getContext()));
        }
        if (null != googleTtsSwitch) {
            googleTtsSwitch.setChecked(SettingsStore.isUseGoogleTts(getContext()));
        }

        Preference googleTtsVersion = findPreference("key_google_tts_version");
        Preference supportedLanguagePref = findPreference("key_google_tts_supported_language");
        Preference downloadedLanguagePref = findPreference("key_google_tts_downloaded_language");
        Preference installVoiceDataPref = findPreference("key_google_tts_install_voice_data");

        if (googleTtsAvailable) {
            // Each resume creates a new engine instance bound to the Google package; onPause shuts
            // it down. ttsReady keeps its prior value until the new callback fires.
            tts = new TextToSpeech(getContext(), this::onTtsInit, "com.google.android.tts");

            googleTtsVersion.setSummary(version);
            if (null != useGoogleTtsPref) {
                useGoogleTtsPref.setEnabled(true);
            }
            supportedLanguagePref.setEnabled(true);
            supportedLanguagePref.setOnPreferenceClickListener(this::showSupportedLanguages);
            downloadedLanguagePref.setEnabled(true);
            downloadedLanguagePref.setOnPreferenceClickListener(this::showDownloadedLanguages);

            // ACTION_INSTALL_TTS_DATA is limited to the Google package. The entry is enabled only
            // if some activity resolves it.
            Intent installIntent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            installIntent.setPackage("com.google.android.tts");
            List<ResolveInfo> installActivities = pm.queryIntentActivities(installIntent, 0);
            if (installActivities.size() > 0) {
                installVoiceDataPref.setEnabled(true);
                installVoiceDataPref.setOnPreferenceClickListener(preference -> launchIntent(installIntent, preference));

                // Returning here skips the setEnabled(false) at the end, which would otherwise
                // undo the enable just made.
                return;
            }
        } else {
            googleTtsVersion.setSummary(R.string.pref_google_tts_not_installed);
            // The version row is clickable only in this branch and then opens the store.
            googleTtsVersion.setOnPreferenceClickListener(this::openGoogleTtsStore);

            if (null != useGoogleTtsPref) {
                useGoogleTtsPref.setEnabled(false);
            }
            supportedLanguagePref.setEnabled(false);
            downloadedLanguagePref.setEnabled(false);
        }
        // Reached when the package is missing, or when no activity handles the install intent.
        installVoiceDataPref.setEnabled(false);
    }

    @Override
    public void onPause() {
        if (tts != null) {
            // Releases the engine. Setting tts to null makes later list clicks show the toast;
            // ttsReady keeps its value.
            tts.shutdown();
            tts = null;
        }
        super.onPause();
    }
}
