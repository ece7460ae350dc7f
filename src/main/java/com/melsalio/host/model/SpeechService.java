/*
 * Runs speech recognition and text-to-speech for the app as a lazily created singleton, choosing
 * between engines from the stored settings. Recognition uses an Azure streaming recognizer (plain
 * or translating) or an offline recognizer. startRecognition sets one up, feedAudio pushes
 * microphone audio into it, and the result callbacks forward text to the registered SpeechCallback
 * and report usage. The running object serves as the lock for all of this. Speech goes to Google
 * TextToSpeech, the Azure synthesizer or the local engine. For Google TTS, initTts creates the
 * engine, onTtsInit leads to applyConfig and selectVoice, and package and voice-data broadcasts
 * re-run initTts.
 */
package com.melsalio.host.model;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.widget.Toast;

import app.speech.AzureSpeechRecognizer;
import app.speech.AzureSpeechSynthesizer;
import app.speech.AzureTranslationSpeechRecognizer;
import app.speech.RecognitionResultListener;
import app.speech.SpeechRecognizerBase;

import com.melsalio.azure.translationsdk.Translate;
import com.melsalio.hearbysee.AudioResample;
import com.melsalio.host.R;
import com.melsalio.host.SettingsStore;
import com.melsalio.host.UsageReporter;
import com.melsalio.host.speech.LocalSpeechEngine;
import com.melsalio.host.speech.OfflineRecognizer;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SpeechService implements
        RecognitionResultListener,
        OfflineRecognizer.OfflineResultListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds an application context only, so the static reference does not pin an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    static private SpeechService instance;

    // Language tags remapped before building the Google TTS locale
    static private final HashMap<String, String> VOICE_OVERRIDES = new HashMap<>();

    // Languages for which Google TTS is not used
    static private final ArrayList<String> UNSUPPORTED_LANGUAGES;
    static {
        VOICE_OVERRIDES.put("zh-HK", "yue-HK");
        UNSUPPORTED_LANGUAGES = new ArrayList<>();
        UNSUPPORTED_LANGUAGES.add("ar-EG");
    }

    /**
     * Returns the override when one exists, so "zh-HK" becomes "yue-HK"; any other tag is returned
     * unchanged.
     */
    private static String mapLanguageTag(String tag) {
        if (VOICE_OVERRIDES.containsKey(tag)) {
            return VOICE_OVERRIDES.get(tag);
        } else {
            return tag;
        }
    }

    private final Logger logger = LoggerFactory.getLogger("SpeechService");
    /**
     * Both a flag and the monitor that serializes start, stop, feeding audio and result delivery.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Context context;
    private final Handler mainHandler;
    /**
     * Set by startRecognition and cleared by stopRecognition, so results arriving after a stop are
     * dropped.
     */
    private SpeechCallback listener;
    /**
     * At most one of activeStream and recognizer is non-null after startRecognition, because it
     * stops both first.
     */
    private SpeechRecognizerBase activeStream;
    private OfflineRecognizer recognizer;

    private LocalSpeechEngine localEngine;
    private AzureSpeechSynthesizer azureEngine;
    /**
     * Kept so feedAudio and the result callbacks can report usage against the language chosen at
     * start.
     */
    private String recognitionLanguage;
    private String translationOrAccent;

    private String azureConfig;
    /**
     * Volatile because the preference listener rewrites it while speak and startRecognition read
     * it.
     */
    private volatile boolean azureConfigMissing;

    private TextToSpeech tts;
    /**
     * Pre-incremented for each Google utterance, so the first utterance id is "1".
     */
    private long utteranceCounter;
    private boolean googleTtsAvailable;
    /**
     * Becomes true only after the TextToSpeech init callback reports success; applyConfig does
     * nothing before that.
     */
    private boolean ttsReady;
    /**
     * Set by selectVoice for languages in UNSUPPORTED_LANGUAGES; it makes speak and
     * speakWithCallback show a toast and return.
     */
    private boolean languageUnsupported;
    private boolean voiceInstalled;
    private Locale locale;
    private int volume, speed, pitch;

    /**
     * Created per utterance in onBeginSynthesis when the engine rate is not 16000 Hz, and reset to
     * null in onDone and onError.
     */
    private AudioResample resampler;
    private float resampleRatio;
    private byte[] resampleBuffer;

    /**
     * Receives synthesized 16-bit audio in chunks. An empty array with first=true opens the
     * stream, chunks arrive with both flags false, and an empty array with last=true closes it.
     */
    public interface AudioCallback {
        void onAudio(byte[] audio, boolean first, boolean last);
    }
    /**
     * Maps utterance ids to callbacks so the Google TTS progress listener can route audio to the
     * caller of speakWithCallback. The synchronized wrapper makes each single put, get and remove
     * atomic.
     */
    private final Map<String, AudioCallback> pendingCallbacks;

    private SpeechService(Context context) {
        this.context = context.getApplicationContext();
        mainHandler = new Handler(this.context.getMainLooper());

        SettingsStore.registerPreferenceListener(this.context, this);

        azureConfig = SettingsStore.getAzureSpeechConfig(this.context);
        // Credentials are only set when a config string exists. An empty config marks Azure as
        // missing, which blocks Azure recognition and synthesis until the preference changes.
        if (!TextUtils.isEmpty(azureConfig)) Translate.setCredentials(azureConfig);
        azureConfigMissing = TextUtils.isEmpty(azureConfig);

        if (localEngine == null) {
            localEngine = new LocalSpeechEngine(this.context);
        }
        // The Azure synthesizer is created only with a config. speak and speakWithCallback create
        // it lazily if the config arrives later.
        if ((!azureConfigMissing) && (azureEngine == null)) {
            azureEngine = new AzureSpeechSynthesizer(this.context, azureConfig);
        }

        pendingCallbacks = Collections.synchronizedMap(new HashMap<>());
        initTts();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addDataScheme("package");
        // Any package install, change or removal re-runs initTts, so Google TTS is picked up or
        // dropped without a restart.
        this.context.registerReceiver(packageReceiver, filter);

        IntentFilter ttsDataFilter = new IntentFilter();
        ttsDataFilter.addAction(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED);
        this.context.registerReceiver(ttsDataReceiver, ttsDataFilter);
    }

    static public SpeechService getInstance() {
        return instance;
    }

    /**
     * Safe to call repeatedly; only the first call builds the instance.
     */
    static public void init(Context context) {
        if (instance == null) {
            instance = new SpeechService(context);
        }
    }

    /**
     * Applies only when Google TTS is selected and its engine has finished initializing. Settings
     * values are centred on 50, so pitch 80 gives 0.01 * 30 + 1.0 = 1.3 and speed 30 gives 0.8.
     */
    private void applyConfig() {
        if (SettingsStore.isUseGoogleTts(context)) {
            if ((tts == null) || (!ttsReady)) return;

            languageUnsupported = false;
            tts.setPitch(0.01f * (pitch - 50) + 1.0f);
            tts.setSpeechRate(0.01f * (speed - 50) + 1.0f);

            if (SettingsStore.isSpeechEngineDefault(context)) {
                int index = SettingsStore.getTextTranslationLanguage(context);
                // The tag is split at the first '-', so "en-US" gives Locale("en", "US"), "zh-HK"
                // is first mapped to "yue-HK", and "fr" gives Locale("fr").
                String tag = mapLanguageTag(SettingsStore.getLanguageCode(context, index));
                int separator = tag.indexOf('-');
                if (separator > 0) {
                    locale = new Locale(tag.substring(0, separator), tag.substring(separator + 1));
                } else {
                    locale = new Locale(tag);
                }
            } else {
                // With the non-default engine, the locale follows the offline recognition
                // language: "zh_cn" in any case gives simplified Chinese, and everything else
                // gives US English.
                String iflytekLanguage = SettingsStore.getIflytekRecognitionLanguage(context);
                if ("zh_cn".equalsIgnoreCase(iflytekLanguage)) {
                    locale = Locale.SIMPLIFIED_CHINESE;
                } else {
                    locale = Locale.US;
                }
            }

            selectVoice();
        }
    }

    /**
     * Google TTS counts as available only if its package is installed; a missing package is
     * treated as unavailable. The engine is created once and reused while the package stays, and
     * it is shut down when the package disappears.
     */
    private void initTts() {
        googleTtsAvailable = false;
        PackageManager pm = context.getPackageManager();
        try {
            if (pm.getPackageInfo("com.google.android.tts", 0) != null) {
                googleTtsAvailable = true;
            }
        } catch (PackageManager.NameNotFoundException exception) {
            // ignore
        }

        if (googleTtsAvailable) {
            if (tts == null) {
                // The init callback arrives later; until then ttsReady stays false and applyConfig
                // returns early.
                tts = new TextToSpeech(context, status -> onTtsInit(status), "com.google.android.tts");
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                    @Override
                    public void onStart(String utteranceId) {
                        logger.info("GoogleTTS: onStart " + utteranceId);
                    }

                    // Only utterances started by speakWithCallback have a callback here;
                    // utterances from speak are ignored.
                    @Override
                    public void onAudioAvailable(String utteranceId, byte[] audio) {
                        AudioCallback callback = pendingCallbacks.get(utteranceId);
                        if (callback != null) {
                            byte[] outputAudio;
                            // samples are amplified by 15% and clipped to the 16-bit range
                            if (resampler != null) {
                                int inputCount = audio.length / 2;
                                // Byte count scaled by the rate ratio, plus one and rounded down
                                // to even to keep whole 16-bit samples. For 4410 bytes at 22050
                                // Hz, the ratio is about 0.7256, giving 3200 + 1 = 3201, which
                                // rounds to 3200 bytes (1600 samples).
                                int outputCount = (int) (audio.length * resampleRatio + 1.0f) & 0xFFFFFFFE;
                                // The buffer only grows and is reused across chunks.
                                if ((resampleBuffer == null) || (resampleBuffer.length < outputCount)) {
                                    resampleBuffer = new byte[outputCount];
                                }
                                // process is given sample counts; its returned count is doubled
                                // back into bytes.
                                int nr = 2 * resampler.process(audio, inputCount, resampleBuffer, outputCount / 2);
                                outputAudio = new byte[nr];
                                ShortBuffer src = ByteBuffer.wrap(resampleBuffer, 0, nr).order(ByteOrder.nativeOrder()).asShortBuffer();
                                ShortBuffer dst = ByteBuffer.wrap(outputAudio).order(ByteOrder.nativeOrder()).asShortBuffer();
                                src.position(0);
                                dst.position(0);
                                // Each sample is scaled by 115/100 with integer math: 20000
                                // becomes 23000, 30000 becomes 34500 and is clipped to 32767, and
                                // -30000 is clipped to -32768.
                                for (int i = 0; i < nr >> 1; ++i) {
                                    int v = src.get();
                                    if (v > 0) {
                                        v = Math.min(v * 115 / 100, Short.MAX_VALUE);
                                    } else if (v < 0) {
                                        v = Math.max(v * 115 / 100, Short.MIN_VALUE);
                                    } else {
                                        dst.put((short) 0);
                                        continue;
                                    }
                                    dst.put((short) v);
                                }
                            } else {
                                // The engine already delivers 16000 Hz, so only the gain step is
                                // applied to a same-size copy.
                                outputAudio = new byte[audio.length];
                                ShortBuffer src = ByteBuffer.wrap(audio).order(ByteOrder.nativeOrder()).asShortBuffer();
                                ShortBuffer dst = ByteBuffer.wrap(outputAudio).order(ByteOrder.nativeOrder()).asShortBuffer();
                                src.position(0);
                                dst.position(0);
                                for (int i = 0; i < audio.length >> 1; ++i) {
                                    int v = src.get();
                                    if (v > 0) {
                                        v = Math.min(v * 115 / 100, Short.MAX_VALUE);
                                    } else if (v < 0) {
                                        v = Math.max(v * 115 / 100, Short.MIN_VALUE);
                                    } else {
                                        dst.put((short) 0);
                                        continue;
                                    }
                                    dst.put((short) v);
                                }
                            }
                            // Every data chunk is sent with both flags false; the first and last
                            // markers come from onBeginSynthesis and onDone as empty arrays.
                            callback.onAudio(outputAudio, false, false);
                        }
                    }

                    @Override
                    public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
                        String format;
                        if (AudioFormat.ENCODING_PCM_16BIT == audioFormat) {
                            format = "PCM_16BIT";
                        } else if (AudioFormat.ENCODING_PCM_8BIT == audioFormat) {
                            format = "PCM_8BIT";
                        } else {
                            format = "<unknown>";
                        }

                        logger.info("GoogleTTS: onBeginSynthesis "
                                + utteranceId + ' '
                                + sampleRateInHz + "Hz, "
                                + format + ", "
                                + channelCount + "Channel(s)");

                        AudioCallback callback = pendingCallbacks.get(utteranceId);
                        if (callback != null) {
                            // Only 16-bit mono output is forwarded. For any other format the
                            // callback is dropped, so later chunks and onDone send nothing to that
                            // caller, not even a final marker.
                            if ((AudioFormat.ENCODING_PCM_16BIT == audioFormat)
                                    && (1 == channelCount)) {
                                if (sampleRateInHz != 16000) {
                                    resampler = new AudioResample(sampleRateInHz, 16000, 1);
                                    // For a 24000 Hz engine the ratio is 16000 / 24000 ≈ 0.667, so
                                    // output chunks are about two thirds of the input size.
                                    resampleRatio = 16000.0f / sampleRateInHz;
                                }
                                callback.onAudio(new byte[0], true, false);
                            } else {
                                pendingCallbacks.remove(utteranceId);
                            }
                        }
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        logger.info("GoogleTTS: onDone " + utteranceId);

                        AudioCallback callback = pendingCallbacks.get(utteranceId);
                        if (callback != null) {
                            // Sends the closing marker before removing the entry, so the caller
                            // always gets last=true for an utterance that started.
                            callback.onAudio(new byte[0], false, true);
                            pendingCallbacks.remove(utteranceId);
                        }
                        // Cleared so the next utterance decides anew whether resampling is needed.
                        resampler = null;
                    }

                    @Override
                    public void onError(String utteranceId) {
                        logger.error("GoogleTTS: onError " + utteranceId);

                        AudioCallback callback = pendingCallbacks.get(utteranceId);
                        if (callback != null) {
                            callback.onAudio(new byte[0], false, true);
                            pendingCallbacks.remove(utteranceId);
                        }
                        resampler = null;
                    }

                    // The variant with an error code logs the code and then follows the same path
                    // as the older onError.
                    @Override
                    public void onError(String utteranceId, int errorCode) {
                        logger.error("GoogleTTS: onError " + utteranceId + " ErrorCode = " + errorCode);
                        this.onError(utteranceId);
                    }
                });
            }
        } else {
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
            ttsReady = false;
        }
    }

    /**
     * Does nothing until applyConfig has set a locale. It sets the language, picks an offline
     * voice for the locale, then records whether the engine's current voice has its data
     * installed.
     */
    private void selectVoice() {
        if (locale == null) return;

        // Built as lower-case language, '-', upper-case country, such as "ar-EG", to match the
        // UNSUPPORTED_LANGUAGES entries.
        String tag = locale.getLanguage().toLowerCase()
                + "-"
                + locale.getCountry().toUpperCase();
        if (UNSUPPORTED_LANGUAGES.contains(tag)) {
            languageUnsupported = true;
            Toast.makeText(
                    context,
                    R.string.google_tts_language_not_support,
                    Toast.LENGTH_LONG).show();
            return;
        }

        tts.setLanguage(locale);

        ArrayList<Voice> voices = new ArrayList<>();
        Set<Voice> candidateVoices = tts.getVoices();
        if (candidateVoices != null) {
            for (Voice v : candidateVoices) {
                // Network-only voices and voices marked "legacySetLanguageVoice" are left out of
                // the candidates.
                if (!v.isNetworkConnectionRequired()
                        && !v.getFeatures().contains("legacySetLanguageVoice")) {
                    voices.add(v);
                }
            }
        }

        // Orders by language, then country, then name, so the fallback is the alphabetically first
        // voice of the language and does not depend on set iteration order.
        Comparator<Voice> cmp = (v1, v2) -> {
            Locale locale1 = v1.getLocale();
            Locale locale2 = v2.getLocale();
            String language1 = locale1.getLanguage();
            String language2 = locale2.getLanguage();
            if (language1.equals(language2)) {
                String country1 = locale1.getCountry();
                String country2 = locale2.getCountry();
                if (country1.equals(country2)) {
                    String name1 = v1.getName();
                    String name2 = v2.getName();
                    return name1.compareTo(name2);
                } else {
                    return country1.compareTo(country2);
                }
            } else {
                return language1.compareTo(language2);
            }
        };

        Collections.sort(voices, cmp);

        // exact language and country match wins, otherwise the first voice of the language
        Voice match = null;
        for (Voice v : voices) {
            Locale l = v.getLocale();
            if (!l.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
                continue;
            }
            if (l.getCountry().equalsIgnoreCase(locale.getCountry())) {
                match = v;
                break;
            }
            if (match == null) {
                match = v;
            }
        }

        if (match != null) {
            logger.info("Select voice: " + match.getName());
            tts.setVoice(match);
        }

        // Reads the voice back from the engine, because when no candidate matched it is whatever
        // setLanguage left in place. Missing data (or no voice at all) clears voiceInstalled and
        // shows a toast.
        match = tts.getVoice();
        if ((match != null) && (!match.getFeatures().contains("notInstalled"))) {
            voiceInstalled = true;
        } else {
            logger.warn("Google TTS voice data not install for: " + locale.toString());
            voiceInstalled =false;

            String message = context.getString(R.string.pref_group_google_tts)
                    + "\n"
                    + context.getString(R.string.pref_google_tts_not_installed_voice);
            Toast.makeText(
                    context,
                    message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the values for later lazy engine creation and pushes them to every engine that
     * exists. Azure gets offsets around 50: speed 60 gives rate +6.0, pitch 40 gives -50.0, and
     * volume 80 gives gain 0.8.
     */
    public void updateTtsConfig(int speed, int pitch, int volume) {
        logger.info("updateTTSConfig: Speed = " + speed + ", Pitch = " + pitch + ", Volume = " + volume);

        this.speed = speed;
        this.pitch = pitch;
        this.volume = volume;

        if (localEngine != null) {
            String voice = SettingsStore.getIflytekTtsSpeaker(context);
            localEngine.configure(voice, speed, pitch, volume);
        }

        if (azureEngine != null) {
            String voice = SettingsStore.getAzureTtsSpeaker(context);
            float rateDelta = (speed - 50) * 0.6f;
            float pitchDelta = (pitch - 50) * 5.0f;
            float gain = volume / 100.0f;
            azureEngine.setVoiceParams(voice, rateDelta, pitchDelta, gain);
        }

        // Runs last so Google TTS also re-reads the locale and re-selects a voice; it returns
        // early unless Google TTS is selected and ready.
        applyConfig();
    }

    public void startRecognition(Bounds bounds, SpeechCallback listener) {
        synchronized (running) {
            // Any previous session is torn down first, since stopRecognition also clears the
            // listener before the new one is set.
            stopRecognition();
            this.listener = listener;

            if (SettingsStore.isSpeechEngineDefault(context)) {
                // Without an Azure config no stream is created and the toast is posted to the main
                // thread, yet running is still set to true below.
                if (azureConfigMissing) {
                    mainHandler.post(() -> showPolicyForbiddenOnStart());
                } else {
                    // For translation, translationOrAccent holds the target text language; for
                    // plain recognition it is empty. Both are reused for usage reporting.
                    if (bounds.isTranslation()) {
                        recognitionLanguage = SettingsStore.getLanguageCode(context, bounds.getSourceLanguage());
                        translationOrAccent = SettingsStore.getLanguageTextCode(context, bounds.getTargetLanguage());
                        activeStream = new AzureTranslationSpeechRecognizer(
                                context, azureConfig, recognitionLanguage, translationOrAccent,
                                SettingsStore.isSpeechDictationMode(context),
                                SettingsStore.isSpeechProfanityFilter(context), this);
                    } else {
                        recognitionLanguage = SettingsStore.getLanguageCode(context, bounds.getSourceLanguage());
                        translationOrAccent = "";
                        activeStream = new AzureSpeechRecognizer(
                                context, azureConfig, recognitionLanguage,
                                SettingsStore.isSpeechDictationMode(context),
                                SettingsStore.isSpeechProfanityFilter(context), this);
                    }
                    // The stream is started only after construction with this object as the result
                    // listener, so results come back through onPartialResult and onFinalResult.
                    activeStream.start();
                }
            } else {
                recognitionLanguage = SettingsStore.getIflytekRecognitionLanguage(context);
                translationOrAccent = SettingsStore.getIflytekAccentLanguage(context);
                // The offline recognizer reports through onResult, with translationOrAccent
                // holding the accent setting.
                recognizer = new OfflineRecognizer(context, recognitionLanguage, translationOrAccent);
                recognizer.setListener(this);
                recognizer.start();
            }
            running.set(true);
        }
    }

    /**
     * Stops and releases whichever engine is active, and clears the listener so late results are
     * not delivered.
     */
    public void stopRecognition() {
        synchronized (running) {
            if (activeStream != null) {
                activeStream.stopRecognition();
                activeStream.stop();
                activeStream = null;
            }

            if (recognizer!= null) {
                recognizer.stop();
                recognizer.release();
                recognizer = null;
            }

            listener = null;
            running.set(false);
        }
    }

    /**
     * Audio is dropped when no session is active. Only positive counts returned by an engine are
     * added to the usage totals for the language chosen at start.
     */
    public void feedAudio(byte[] audio, int offset, int length) {
        synchronized (running) {
            if (activeStream != null) {
                int nr = activeStream.feedAudio(audio, offset, length);
                if (nr > 0) {
                    UsageReporter.accumulateMicrosoftStt(recognitionLanguage, translationOrAccent, nr);
                }
            }

            if (recognizer != null) {
                int nr = recognizer.writeAudio(audio, offset, length);
                if (nr > 0) {
                    UsageReporter.accumulateIflytekStt(recognitionLanguage, translationOrAccent, nr);
                }
            }
        }
    }

    /**
     * Only the Azure config is tracked here. An already created Azure synthesizer keeps its old
     * config, and a running recognition is not restarted.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("key_azure_speech_config".equals(key)) {
            azureConfig = SettingsStore.getAzureSpeechConfig(context);
            if (!TextUtils.isEmpty(azureConfig)) Translate.setCredentials(azureConfig);
            azureConfigMissing = TextUtils.isEmpty(azureConfig);
        }
    }

    /**
     * Offset and duration are not passed on to the SpeechCallback; only the text and source text
     * are.
     */
    @Override
    public void onPartialResult(String text, String sourceText, long offset, long duration) {
        synchronized (running) {
            if (listener != null) {
                listener.onPartialResult(text, sourceText);
            }
        }
    }

    @Override
    public void onFinalResult(String text, String sourceText, long offset, long duration) {
        synchronized (running) {
            if (listener != null) {
                listener.onFinalResult(text, sourceText);
            }
            // Usage is reported even when the listener has already been cleared.
            UsageReporter.reportMicrosoftStt(recognitionLanguage, translationOrAccent, text, sourceText, offset, duration);
        }
    }

    /**
     * Offline results carry no source text, so null is passed. Usage is reported only for final
     * results and only while a listener is set.
     */
    @Override
    public void onResult(String text, boolean isFinal) {
        synchronized (running) {
            if (listener != null) {
                if (isFinal) {
                    listener.onFinalResult(text, null);
                    UsageReporter.reportIflytekStt(recognitionLanguage, translationOrAccent, text);
                } else {
                    listener.onPartialResult(text, null);
                }
            }
        }
    }

    /**
     * Unregisters both broadcast receivers and releases every engine.
     */
    @Override
    protected void finalize() throws Throwable {
        context.unregisterReceiver(packageReceiver);
        context.unregisterReceiver(ttsDataReceiver);

        if (activeStream != null) {
            activeStream.stopRecognition();
            activeStream.stop();
            activeStream = null;
        }

        if (recognizer != null) {
            recognizer.stop();
            recognizer.release();
            recognizer = null;
        }

        if (azureEngine != null) {
            azureEngine.release();
            azureEngine = null;
        }

        if (localEngine != null) {
            localEngine.release();
            localEngine = null;
        }

        super.finalize();
    }

    /**
     * On failure the engine is shut down and dropped, so later speak calls use the Azure or local
     * path. On success the stored settings are applied at once.
     */
    private void onTtsInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            tts.shutdown();
            tts = null;
            ttsReady = false;
        } else {
            ttsReady = true;
            applyConfig();
        }
    }

    /**
     * Google TTS is used when its engine exists and is selected. Otherwise Azure is used with the
     * default engine setting, and the local engine in every other case. Each branch reports usage
     * after handing the text over.
     */
    public void speak(String message) {
        if (tts != null && SettingsStore.isUseGoogleTts(context)) {
            if (languageUnsupported) {
                Toast.makeText(
                        context,
                        R.string.google_tts_language_not_support,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // A voice missing at configuration time is checked again, so voice data installed
            // since then is picked up.
            if (!voiceInstalled) {
                selectVoice();
            }

            Voice voice = tts.getVoice();
            if ((!voiceInstalled) || (voice == null)) return;

            Bundle parameters = new Bundle();
            parameters.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
            // Volume is floored at 0.2, so a setting of 10 still plays at 0.2 instead of 0.1.
            parameters.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.max(0.2f, volume / 100.0f));
            // QUEUE_ADD plays messages one after another instead of cutting off speech already in
            // progress.
            tts.speak(message, TextToSpeech.QUEUE_ADD, parameters, Long.toString(++utteranceCounter));

            UsageReporter.reportGoogleTts(locale.toString(), voice.getName(), message);
        } else if (SettingsStore.isSpeechEngineDefault(context)) {
            if (azureConfigMissing) {
                mainHandler.post(() -> showPolicyForbiddenOnSpeak());
                return;
            }

            if (azureEngine == null) {
                azureEngine = new AzureSpeechSynthesizer(context, azureConfig);
                // A synthesizer created here has not received the stored speed, pitch and volume
                // yet, so they are re-applied.
                updateTtsConfig(speed, pitch, volume);
            }
            azureEngine.speak(message);
            UsageReporter.reportMicrosoftTts(
                    SettingsStore.getLanguageCode(context, SettingsStore.getTextTranslationLanguage(context)),
                    SettingsStore.getAzureTtsSpeaker(context), message);
        } else {
            if (localEngine != null) {
                localEngine.speak(message);
                UsageReporter.reportIflytekTts(
                        SettingsStore.getIflytekRecognitionLanguage(context),
                        SettingsStore.getIflytekTtsSpeaker(context), message);
            }
        }
    }

    /**
     * Same engine choice as speak, but the audio goes to the callback instead of being played. A
     * null callback does nothing.
     */
    public void speakWithCallback(String message, AudioCallback callback) {
        if (null == callback) return;

        if (tts != null && SettingsStore.isUseGoogleTts(context)) {
            if (languageUnsupported) {
                Toast.makeText(
                        context,
                        R.string.google_tts_language_not_support,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (!voiceInstalled) {
                selectVoice();
            }

            Voice voice = tts.getVoice();
            if ((!voiceInstalled) || (voice == null)) return;

            Bundle parameters = new Bundle();
            parameters.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
            parameters.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.max(0.2f, volume / 100.0f));
            String utteranceId = Long.toString(++utteranceCounter);
            // Registered before synthesis starts so the progress listener can find the callback
            // from the first event.
            pendingCallbacks.put(utteranceId, callback);

            File output = new File(context.getCacheDir(), "GoogleTTS.pcm");
            // Audio for the caller comes through the progress listener's onAudioAvailable; the
            // cache file is only the target the engine writes to.
            tts.synthesizeToFile(message, parameters, output, utteranceId);

            UsageReporter.reportGoogleTts(locale.toString(), voice.getName(), message);
        } else if (SettingsStore.isSpeechEngineDefault(context)) {
            if (azureConfigMissing) {
                mainHandler.post(() -> showPolicyForbiddenOnSynthesize());
                return;
            }

            if (azureEngine == null) {
                azureEngine = new AzureSpeechSynthesizer(context, azureConfig);
                updateTtsConfig(speed, pitch, volume);
            }
            // Azure and local chunks are forwarded unchanged, without the gain and resampling used
            // for Google TTS.
            azureEngine.speakWithCallback(message, (audio, first, last) -> callback.onAudio(audio, first, last));
            UsageReporter.reportMicrosoftTts(
                    SettingsStore.getLanguageCode(context, SettingsStore.getTextTranslationLanguage(context)),
                    SettingsStore.getAzureTtsSpeaker(context), message);
        } else {
            if (localEngine != null) {
                localEngine.speakWithCallback(message, (audio, first, last) -> callback.onAudio(audio, first, last));
                UsageReporter.reportIflytekTts(
                        SettingsStore.getIflytekRecognitionLanguage(context),
                        SettingsStore.getIflytekTtsSpeaker(context), message);
            }
        }
    }

    /**
     * Posted through mainHandler because the callers may run off the main thread.
     */
    private void showPolicyForbiddenOnSpeak() {
        Toast.makeText(
                context,
                R.string.policy_forbidden,
                Toast.LENGTH_LONG).show();
    }

    private void showPolicyForbiddenOnStart() {
        Toast.makeText(
                context,
                R.string.policy_forbidden,
                Toast.LENGTH_LONG).show();
    }

    private void showPolicyForbiddenOnSynthesize() {
        Toast.makeText(
                context,
                R.string.policy_forbidden,
                Toast.LENGTH_LONG).show();
    }

    /**
     * A package change may add or remove Google TTS, so the engine availability check is repeated.
     */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initTts();
        }
    };

    /**
     * New voice data can make the selected voice usable; initTts runs again, and the next speak
     * re-checks the voice because voiceInstalled is still false.
     */
    private final BroadcastReceiver ttsDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info("Voice data installed");
            initTts();
        }
    };

}
