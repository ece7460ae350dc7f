/*
 * Turns text into speech for the app through the SpeechService singleton, and keeps
 * SpeechService's speed, pitch and volume in step with the stored settings. init creates the
 * single instance, reads the current TTS values and pushes them to SpeechService if it already
 * exists, then registers for preference changes. The static speak method needs init to have run
 * first. It cleans the text and then either streams synthesized audio through UiManager or plays
 * it locally. Later preference changes push fresh values to SpeechService through
 * onSharedPreferenceChanged.
 */
package com.melsalio.host.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melsalio.host.SettingsStore;
import com.melsalio.host.UiManager;

public class SpeechFacade implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds only the application context, so the static reference does not keep an Activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    static private SpeechFacade instance;

    private final Context appContext;

    private SpeechFacade(Context context) {
        appContext = context.getApplicationContext();

        int speed = SettingsStore.getTtsSpeed(context);
        int pitch = SettingsStore.getTtsPitch(context);
        int volume = SettingsStore.getTtsVolume(context);
        // If SpeechService has not been initialized yet, nothing is pushed here; values reach it
        // only when one of the listed preferences later changes.
        SpeechService speechService = SpeechService.getInstance();
        if (speechService != null) {
            speechService.updateTtsConfig(speed, pitch, volume);
        }

        SettingsStore.registerPreferenceListener(context, this);
    }

    static public void init(Context context) {
        if (instance == null) {
            instance = new SpeechFacade(context);
        }
    }

    /**
     * Throws if init has not run, even for empty messages. Empty messages, or messages that are
     * only line breaks and spaces, produce no speech.
     */
    static public void speak(String message) {
        if (instance == null) {
            throw new RuntimeException("Please do initialization first");
        }

        if (TextUtils.isEmpty(message)) {
            return;
        }

        // Line breaks become spaces and the ends are trimmed, so "\r\n" alone becomes empty and is
        // dropped by the next check.
        String text = message.replace('\r', ' ').replace('\n', ' ').trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // byRemote is true only when the output-device setting equals 2.
        boolean byRemote = (SettingsStore.getTtsOutputDevice(instance.appContext) == 2);

        UiManager uiManager = UiManager.getInstance();
        // Audio is streamed to the accessory when UiManager is ready, or when the connected
        // accessory has a speaker while remote output is selected; otherwise it is played locally.
        if ((uiManager != null) && ((byRemote && uiManager.hasConnectedSpeaker()) || uiManager.isReady())) {
            SpeechService speechService = SpeechService.getInstance();
            if (speechService != null) {
                speechService.speakWithCallback(text,
                        (audio, first, last) -> uiManager.sendAudioData(audio, first, last));
            }
        } else {
            SpeechService speechService = SpeechService.getInstance();
            if (speechService != null) {
                speechService.speak(text);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Language and speaker keys are listed as well because updateTtsConfig also re-reads the
        // speaker settings and, through applyConfig, the Google TTS locale.
        if (("key_text_translation_language".equals(key))
                || ("key_tts_speed".equals(key))
                || ("key_tts_pitch".equals(key))
                || ("key_tts_volume".equals(key))
                || ("key_azure_tts_speaker".equals(key))
                || ("key_iflytek_tts_speaker".equals(key))
                || ("key_use_google_tts".equals(key))) {
            int speed = SettingsStore.getTtsSpeed(appContext);
            int pitch = SettingsStore.getTtsPitch(appContext);
            int volume = SettingsStore.getTtsVolume(appContext);
            SpeechService speechService = SpeechService.getInstance();
            if (speechService != null) {
                speechService.updateTtsConfig(speed, pitch, volume);
            }
        }
    }
}
