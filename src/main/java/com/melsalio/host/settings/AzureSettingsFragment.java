/*
 * Manages the language and voice settings: speech recognition, speech translation, text input,
 * text translation and the Azure TTS speaker. The four language lists are linked in pairs.
 * Recognition and text translation mirror each other, as do speech translation and text input, so
 * a change to one sets its partner. Each translation list is rebuilt so that the entry equal to
 * its source language reads as no translation. The speaker list is filtered by the text
 * translation language. A receiver that is registered in onResume and unregistered in onPause
 * keeps the input method entry's summary showing the current default keyboard.
 */
package com.melsalio.host.settings;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.melsalio.host.R;
import com.melsalio.host.SettingsStore;

import java.util.LinkedList;
import java.util.List;

public class AzureSettingsFragment extends PreferenceFragment {

    /**
     * This is read once in onCreate and decides, across all methods, whether the full or the
     * filtered language and speaker arrays are used.
     */
    private boolean showAllLanguages;
    private SharedPreferences prefs;
    /**
     * These four fields mirror the stored language values. onPreferenceChanged compares a new
     * value against them to tell a real change from a rebind, because the listener runs before the
     * new value is saved.
     */
    private String recognitionLanguage;
    private String translationLanguage;
    private String textInputLanguage;
    private String textTranslationLanguage;

    private ListPreference speechRecognitionPref;
    private ListPreference speechTranslationPref;
    private ListPreference textInputPref;
    private ListPreference textTranslationPref;
    private ListPreference ttsSpeakerPref;

    /**
     * ACTION_INPUT_METHOD_CHANGED arrives when the user picks another keyboard. The summary is
     * refreshed so it names the new default.
     */
    private final BroadcastReceiver inputMethodReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateInputMethodSummary();
        }
    };

    /**
     * The stored value for key is checked by a linear scan against the value array of the current
     * mode; only an exact string match counts as supported.
     */
    private boolean isSupportedLanguage(String key) {
        String currentLanguage = prefs.getString(
                key, "");
        String[] values;
        if (showAllLanguages) {
            values = getResources()
                    .getStringArray(R.array.all_support_languages_values);
        } else {
            values = getResources()
                    .getStringArray(R.array.filter_support_languages_values);
        }
        for (String value : values) {
            if (value.equals(currentLanguage)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        showAllLanguages = SettingsStore.isShowAllLanguages(context);

        // Migration runs before addPreferencesFromResource because the list entries read their
        // persisted values when they are inflated, and they would otherwise load the unsupported
        // values.
        if (!showAllLanguages) {
            // migrate to a supported language when currently selected language is not supported.
            initDefaults();
        }

        addPreferencesFromResource(R.xml.azure_settings);

        // With readAgain false, XML defaults are written only the first time and never overwrite
        // values that are already stored.
        PreferenceManager.setDefaultValues(this.getActivity(),
                R.xml.azure_settings, false);

        // The cached fields are read after defaults are applied, so they match storage before any
        // listener compares against them.
        recognitionLanguage = prefs.getString(
                "key_speech_recognition_language", "");
        translationLanguage = prefs.getString(
                "key_speech_translation_language", "");

        textInputLanguage = prefs.getString(
                "key_text_input_language", "");
        textTranslationLanguage = prefs.getString(
                "key_text_translation_language", "");

        speechRecognitionPref = (ListPreference) findPreference(
                "key_speech_recognition_language");
        speechTranslationPref = (ListPreference) findPreference(
                "key_speech_translation_language");
        textInputPref = (ListPreference) findPreference(
                "key_text_input_language");
        textTranslationPref = (ListPreference) findPreference(
                "key_text_translation_language");
        ttsSpeakerPref = (ListPreference) findPreference(
                "key_azure_tts_speaker");
        // Text input uses the same list as speech recognition; the translation lists are built in
        // updateSpeechTranslationLanguages and updateTextTranslationLanguages.
        int entries, values;
        // The chosen entries and values ids are reused for the text input list, so recognition and
        // text input always offer the same languages.
        if (showAllLanguages) {
            entries = R.array.all_support_languages;
            speechRecognitionPref.setEntries(R.array.all_support_languages);
            values = R.array.all_support_languages_values;
            speechRecognitionPref.setEntryValues(
                    R.array.all_support_languages_values);

        } else {
            entries = R.array.filter_support_languages;
            speechRecognitionPref.setEntries(R.array.filter_support_languages);
            values = R.array.filter_support_languages_values;
            speechRecognitionPref.setEntryValues(
                    R.array.filter_support_languages_values);
        }
        textInputPref.setEntries(entries);
        textInputPref.setEntryValues(values);

        // 设置值改变侦听器
        bindPreference(speechRecognitionPref);
        bindPreference(speechTranslationPref);
        bindPreference(textInputPref);
        bindPreference(textTranslationPref);
        bindPreference(ttsSpeakerPref);

        // Null makes each translation list read its source language from storage. The speaker list
        // is then built from the cached text translation language.
        updateSpeechTranslationLanguages(null);
        updateTextTranslationLanguages(null);
        updateTtsSpeakers();

        Preference pref = findPreference("key_pref_select_input_method");
        // This opens the system keyboard picker. The resulting change comes back through
        // inputMethodReceiver.
        pref.setOnPreferenceClickListener((preference) -> {
            InputMethodManager manager = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.showInputMethodPicker();
            }
            return true;
        });

        updateInputMethodSummary();
    }

    /**
     * The preference must not be null. Calling the listener with the stored string gives the same
     * result at startup as a user change, so summaries and linked lists match storage.
     */
    private void bindPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        String value = prefs
                .getString(preference.getKey(),
                        "");
        preferenceChangeListener.onPreferenceChange(preference, value);
    }

    /**
     * The && chain stops at the first unsupported language. If any of the four is unsupported, all
     * four and the speaker are reset together, with recognition and speech translation getting the
     * STT default and text input and text translation getting the TTS default. commit writes
     * synchronously so the values are in place before the XML is inflated.
     */
    @SuppressLint("ApplySharedPref")
    private void initDefaults() {
        boolean allSupported = true;
        allSupported = allSupported && isSupportedLanguage("key_speech_recognition_language");
        allSupported = allSupported && isSupportedLanguage("key_speech_translation_language");
        allSupported = allSupported && isSupportedLanguage("key_text_input_language");
        allSupported = allSupported && isSupportedLanguage("key_text_translation_language");
        if (!allSupported) {
            prefs
                    .edit()
                    .putString("key_speech_recognition_language",
                            getString(R.string.default_speech_stt_language))
                    .putString("key_speech_translation_language",
                            getString(R.string.default_speech_stt_language))
                    .putString("key_text_input_language",
                            getString(R.string.default_speech_tts_language))
                    .putString("key_text_translation_language",
                            getString(R.string.default_speech_tts_language))
                    .putString("key_azure_tts_speaker",
                            getString(R.string.default_speech_tts_speaker))
                    .commit();
        }
    }

    /**
     * 侦听器，用户每次更改偏好值时都更新首选项摘要
     */
    private final Preference.OnPreferenceChangeListener preferenceChangeListener = (preference, newValue) -> onPreferenceChanged(preference, newValue);

    /**
     * Handles a change to any of the four language lists and then sets the changed entry's own
     * summary. For example, choosing recognition value X, when X is not the cached value, relabels
     * X as no translation in the speech translation list. It then sets the cached recognition and
     * text translation values to X, stores X in the text translation list with a matching summary,
     * and refilters speakers for X. setValue persists without calling change listeners, so
     * partners do not bounce changes back.
     */
    private boolean onPreferenceChanged(Preference preference, Object newValue) {
        String stringValue = newValue.toString();
        // Preferences are matched by identity against the fields set in onCreate.
        if (speechRecognitionPref == preference) {
            // The translation list is rebuilt even when the value is unchanged, which is what
            // keeps it correct during the initial bind.
            updateSpeechTranslationLanguages(stringValue);
            if (!recognitionLanguage.equals(stringValue)) {
                recognitionLanguage = stringValue;
                textTranslationLanguage = recognitionLanguage;
                textTranslationPref.setValue(recognitionLanguage);
                // Sync summary with text translation.
                int index = textTranslationPref.findIndexOfValue(recognitionLanguage);
                CharSequence newSummary = index >= 0
                        ? textTranslationPref.getEntries()[index]
                        : null;
                textTranslationPref.setSummary(newSummary);
                updateTtsSpeakers();
            }
        } else if (speechTranslationPref == preference) {
            if (!translationLanguage.equals(stringValue)) {
                translationLanguage = stringValue;
                textInputLanguage = stringValue;
                textInputPref.setValue(stringValue);
                // Sync summary with text input
                int index = textInputPref.findIndexOfValue(stringValue);
                CharSequence newSummary = index >= 0
                        ? textInputPref.getEntries()[index]
                        : null;
                textInputPref.setSummary(newSummary);
                updateTextTranslationLanguages(textInputLanguage);
            }
        } else if (textInputPref == preference) {
            // As with recognition, the dependent text translation list is rebuilt before the
            // change check, so it is refreshed on every call.
            updateTextTranslationLanguages(stringValue);
            if (!textInputLanguage.equals(stringValue)) {
                textInputLanguage = stringValue;
                translationLanguage = textInputLanguage;
                speechTranslationPref.setValue(stringValue);
                // Sync summary with speech translation.
                int index = speechTranslationPref.findIndexOfValue(stringValue);
                CharSequence newSummary = index >= 0
                        ? speechTranslationPref.getEntries()[index]
                        : null;
                speechTranslationPref.setSummary(newSummary);
            }
        } else if (textTranslationPref == preference) {
            // A new text translation language becomes the recognition language. Speakers are
            // refiltered because the speaker list follows text translation.
            if (!textTranslationLanguage.equals(stringValue)) {
                textTranslationLanguage = stringValue;
                recognitionLanguage = textTranslationLanguage;
                speechRecognitionPref.setValue(recognitionLanguage);
                // Sync summary with speech recognition.
                int index = speechRecognitionPref.findIndexOfValue(stringValue);
                CharSequence newSummary = index >= 0
                        ? speechRecognitionPref.getEntries()[index]
                        : null;
                speechRecognitionPref.setSummary(newSummary);
                updateSpeechTranslationLanguages(recognitionLanguage);
                updateTtsSpeakers();
            }
        }

        // The summary of the list that changed is set from its own entries, which may just have
        // been rebuilt with a no translation label.
        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(index >= 0
                    ? listPreference.getEntries()[index]
                    : null);
        } else {
            preference.setSummary(stringValue);
        }
        // Returning true lets the preference save the new value.
        return true;
    }

    /**
     * Rebuilds the speech translation list, labelling the entry equal to the recognition language
     * as "no translation"; recognitionValue null means read it from storage.
     */
    private void updateSpeechTranslationLanguages(String recognitionValue) {
        String[] entries, entryValues;
        Resources resources = getResources();
        if (showAllLanguages) {
            entries = resources
                    .getStringArray(R.array.all_support_languages);
            entryValues = resources
                    .getStringArray(R.array.all_support_languages_values);
        } else {
            entries = resources
                    .getStringArray(R.array.filter_support_languages);
            entryValues = resources
                    .getStringArray(R.array.filter_support_languages_values);
        }

        // Only the first entry whose value equals the recognition language is relabelled. The
        // value array is left as is, so stored values still match an entry.
        String currentValue = recognitionValue == null ?
                prefs.getString("key_speech_recognition_language",
                        "") : recognitionValue;

        for (int i = 0; i < entryValues.length; ++i) {
            if (TextUtils.equals(currentValue, entryValues[i])) {
                entries[i] = resources.getString(R.string.language_no_translate);
                break;
            }
        }

        speechTranslationPref.setEntries(entries);
        speechTranslationPref.setEntryValues(entryValues);

        String translationValue = prefs.getString(
                "key_speech_translation_language",
                "");
        // Calling the listener again with the stored translation value makes the summary pick up
        // the rebuilt labels. For example, it shows no translation when the translation equals the
        // recognition language.
        preferenceChangeListener.onPreferenceChange(
                speechTranslationPref,
                translationValue);
    }

    /**
     * This mirrors updateSpeechTranslationLanguages for the text pair. It marks the text input
     * language as no translation in the text translation list, and null reads the input language
     * from storage.
     */
    private void updateTextTranslationLanguages(String inputValue) {
        String[] entries, entryValues;
        Resources resources = getResources();
        if (showAllLanguages) {
            entries = resources
                    .getStringArray(R.array.all_support_languages);
            entryValues = resources
                    .getStringArray(R.array.all_support_languages_values);
        } else {
            entries = resources
                    .getStringArray(R.array.filter_support_languages);
            entryValues = resources
                    .getStringArray(R.array.filter_support_languages_values);
        }

        String currentValue = inputValue == null ?
                prefs.getString("key_text_input_language",
                        "") : inputValue;

        for (int i = 0; i < entryValues.length; ++i) {
            if (TextUtils.equals(currentValue, entryValues[i])) {
                entries[i] = resources.getString(R.string.language_no_translate);
                break;
            }
        }

        textTranslationPref.setEntries(entries);
        textTranslationPref.setEntryValues(entryValues);

        String translationValue = prefs.getString(
                "key_text_translation_language",
                "");
        preferenceChangeListener.onPreferenceChange(
                textTranslationPref,
                translationValue);
    }

    /**
     * Shows only speakers whose resource string contains the language code of the text translation
     * language. It reads the field, not the stored value, which a change listener sees before it
     * is saved. The value must parse as an int, or parseInt throws.
     */
    private void updateTtsSpeakers() {
        Context context = getContext();
        int textTranslationLanguageId = Integer.parseInt(textTranslationLanguage);
        String language = SettingsStore.getLanguageCode(context, textTranslationLanguageId);
        List<String> speakerNames = new LinkedList<>();
        List<String> speakerValues = new LinkedList<>();
        String[] supportedSpeakers;
        if(showAllLanguages) {
            supportedSpeakers = getResources()
                    .getStringArray(R.array.all_supported_tts_speaker);
        } else {
            supportedSpeakers = getResources()
                    .getStringArray(R.array.filter_supported_tts_speaker);
        }
        String speakerValue = SettingsStore.getAzureTtsSpeaker(context);
        boolean hasSelected = false;
        // Matching is a plain substring test, so a speaker string is kept if it holds the language
        // code anywhere.
        for (String speaker : supportedSpeakers) {
            if (speaker.contains(language)) {
                // A first character of M gives the male label, and any other character gives the
                // female label.
                String gender = speaker
                        .charAt(0) == 'M' ? getString(R.string.gender_male)
                        : getString(R.string.gender_female);
                // The stored value drops the first two characters, and the display name drops six
                // more. For a 20-character entry, the value has 18 characters and the name starts
                // from a 12-character base.
                String speakerNameVariant = speaker.substring(2);
                speakerValues.add(speakerNameVariant);
                final String templateSpeakerName = speakerNameVariant
                        .substring(6);
                // 24kRUS is removed before RUS so that the longer suffix goes as a whole. In the
                // other order, 24k would remain in the name.
                String speakerName = templateSpeakerName
                        .replace("-Apollo", "")
                        .replace("24kRUS", "")
                        .replace("RUS", "") +
                        " - " + gender;
                speakerNames.add(speakerName);
                // If the stored speaker is among the filtered ones, it keeps its selection and its
                // summary shows the display name.
                if (speakerNameVariant.equals(speakerValue)) {
                    ttsSpeakerPref.setSummary(speakerName);
                    hasSelected = true;
                }
            }
        }
        ttsSpeakerPref
                .setEntries(speakerNames.toArray(new String[0]));
        ttsSpeakerPref
                .setEntryValues(speakerValues
                        .toArray(new String[0]));

        // When the stored speaker is not in the filtered list, the first speaker is selected and
        // saved. At least one speaker must match the language, or get(0) throws.
        if (!hasSelected) {
            ttsSpeakerPref.setValue(speakerValues.get(0));
            ttsSpeakerPref.setSummary(speakerNames.get(0));
            SettingsStore.setAzureTtsSpeaker(context, speakerValues.get(0));
        }
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration at the end of onResume, so the receiver
        // is held only while the screen is in the foreground.
        getContext().unregisterReceiver(inputMethodReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        // The same Google TTS check as the advanced screen decides whether Azure speakers apply.
        boolean useGoogleTts = SettingsStore.isUseGoogleTts(context);
        boolean hasGoogleTtsInstalled = true;
        if (useGoogleTts) {
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.tts", 0);
                hasGoogleTtsInstalled = packageInfo != null;
            } catch (PackageManager.NameNotFoundException e) {
                hasGoogleTtsInstalled = false;
            }
        }
        if (useGoogleTts && hasGoogleTtsInstalled) {
            // With Google TTS active, the speaker list is disabled and its summary explains why.
            ttsSpeakerPref.setEnabled(false);
            ttsSpeakerPref.setSummary(R.string.pref_google_tts_enable);
        } else {
            ttsSpeakerPref.setEnabled(true);
            // Rebuilding the speakers also restores the speaker summary that the Google TTS branch
            // may have replaced on an earlier resume.
            updateTtsSpeakers();
        }
        context.registerReceiver(inputMethodReceiver, new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED));
    }

    /**
     * The default keyboard id is read from secure settings, and the summary is set to the label of
     * the enabled input method with that id. If the manager or the setting is null, or no enabled
     * method matches, the summary is left as it was.
     */
    private void updateInputMethodSummary() {
        InputMethodManager manager = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) {
            return;
        }
        String defaultIme = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        if (defaultIme != null) {
            List<InputMethodInfo> inputMethodProperties = manager.getEnabledInputMethodList();
            for (InputMethodInfo mip : inputMethodProperties) {
                final String imiId = mip.getId();
                if (defaultIme.equals(imiId)) {
                    CharSequence label = mip.loadLabel(getActivity().getPackageManager());
                    Preference pref = findPreference("key_pref_select_input_method");
                    pref.setSummary(label);
                }
            }
        }
    }
}
