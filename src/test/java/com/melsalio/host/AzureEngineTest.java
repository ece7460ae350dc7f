package com.melsalio.host;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalio.host.model.SpeechService;
import com.melsalio.host.speech.OfflineRecognizer;
import com.melsalio.host.util.AESUtils;
import com.microsoft.cognitiveservices.speech.diagnostics.logging.EventLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import app.speech.RingBuffer;

/**
 * Live captions with the Azure engine ("1", the default) from the app's start, with an Azure
 * config the app stored (made-up region and key). The Speech SDK runs here but can't reach the
 * service: each test follows the app to the SDK and through its handling of the failure. The SDK
 * side is read from the SDK's own trace (its diagnostics callback).
 */
@RunWith(RobolectricTestRunner.class)
public class AzureEngineTest {
    /**
     * Synchronized because the SDK's callback adds lines from its own threads while a test reads
     * the list.
     */
    private final List<String> sdkTrace = Collections.synchronizedList(new ArrayList<>());
    private Activity main;
    private ServiceController<RecognitionService> service;
    private AtomicLong heard;

    /**
     * Starts the app with the given speech languages (ids of all_support_languages_values), stores
     * the Azure config as the app's settings do, and runs the service the main screen started.
     */
    private void start(String recognition, String translation) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_speech_recognition_language", recognition)
                .putString("key_speech_translation_language", translation).commit();
        // Set before launch, so the first recognizer's property sets and phrase-list grammar are
        // traced.
        EventLogger.setFilters(new String[] {"SetStringValue", "CSpxPhraseListGrammar"});
        // Set before launch, so no line from the first recognizer is missed.
        EventLogger.setCallback(sdkTrace::add);
        main = AppStart.launch();
        // The config text is "region = key", encrypted, then Base64 that is URL-safe, without
        // padding and without line breaks.
        byte[] config = AESUtils.encrypt("madeupregion = 0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        SettingsStore.saveAzureSpeechConfig(app, Base64.encodeToString(config, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), true);
        // Speech all along, as the microphone passes on only what sounds like a voice.
        byte[] speech = RecognitionServiceTest.speech(app);
        // Eight copies of the speech sample back to back give the microphone eight times its
        // length.
        byte[] microphone = new byte[speech.length * 8];
        for (int i = 0; i < 8; i++) {
            System.arraycopy(speech, 0, microphone, i * speech.length, speech.length);
        }
        heard = AppStart.feedMicrophone(microphone);
        // The launch started the service, and building it from that intent runs it as a device
        // would.
        service = Robolectric.buildService(RecognitionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @After
    public void stop() throws Exception {
        // Taken before destroy, so the wait below is on the recognizer that ran in this test.
        Object stream = stream();
        if (service != null) {
            service.destroy();
        }
        // The SDK recognizer is closed before the next test starts or the JVM exits.
        if (stream != null) {
            // The empty task queues behind earlier ones, and get() blocks until it has run.
            ReflectionHelpers.<ExecutorService>getField(stream, "executor").submit(() -> { }).get();
        }
        // The no-argument calls clear the callback and the filters, so a later test's SDK doesn't
        // write into this test's list.
        EventLogger.setCallback();
        EventLogger.setFilters();
    }

    private static Object stream() {
        return ReflectionHelpers.getField(SpeechService.getInstance(), "activeStream");
    }

    /** How many lines of the SDK's trace hold the text. */
    private long traced(String text) {
        // A synchronized list must be locked by hand while it is streamed.
        synchronized (sdkTrace) {
            return sdkTrace.stream().filter(line -> line.contains(text)).count();
        }
    }

    /** How many times the SDK's trace shows the value set for the property. */
    private long sdkSet(String property, String value) {
        // For example, name='SPEECH-Region'; value='madeupregion'.
        return traced("name='" + property + "'; value='" + value + "'");
    }

    /** How many sessions the SDK reported started, as the app logs them. */
    private static long sessions() {
        // Counts every log since the app started, so each restart adds one.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains("Session Started: ")).count();
    }

    /** How many toasts have shown the text. */
    private static long toasts(String text) {
        // These toasts carry a custom view, so the text is read from its text1 view.
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .filter(toast -> text.equals(((TextView) toast.getView().findViewById(android.R.id.text1)).getText().toString()))
                .count();
    }

    private String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Null until a toast has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.text1)).getText().toString();
    }

    /** Runs the app until the check holds, for at most 30 s. */
    private static void await(Callable<Boolean> check) throws Exception {
        // 150 rounds of 200 ms make 30 s of app time, and the check runs once more for the
        // assertion.
        for (int i = 0; i < 150 && !check.call(); i++) {
            AppStart.run(200);
        }
        assertTrue(check.call());
    }

    @Test
    public void recognitionInEnglishFailsToConnectShowsTheErrorAndRestarts() throws Exception {
        // Id "0" gives en-US, as the trace below shows.
        start("0", "0");
        // The SDK gets the language, the stored region, and a 16 kHz mono stream.
        await(() -> sdkSet("SPEECH-RecoLanguage", "en-US") > 0);
        assertTrue(sdkSet("SPEECH-Region", "madeupregion") > 0);
        assertTrue(sdkSet("AudioConfig_SampleRateForCapture", "16000") > 0);

        // The SDK's connection failure reaches the main screen as a toast and in the banner.
        await(() -> main.getString(R.string.speech_service_error_connection_failure).equals(toastText()));
        TextView banner = main.findViewById(R.id.status_banner_view);
        await(() -> banner.getText().toString().contains(main.getString(R.string.speech_service_lost)));
        // Recognition restarts: the SDK starts sessions again, and failures past the third still
        // reach the user (English has no offline fallback).
        await(() -> sessions() > 1);
        // More than 4 means at least 5 toasts, so failures past the third still reach the user.
        await(() -> toasts(main.getString(R.string.speech_service_error_connection_failure)) > 4);
        // The microphone's audio reaches the recognizer, which keeps the latest for the SDK until
        // the SDK reports a connection (none comes here).
        await(() -> ((RingBuffer) ReflectionHelpers.getField(stream(), "audioBuffer")).available() > 0);
        assertTrue(heard.get() > 0);
    }

    /**
     * Stopped between two SDK recognizers (as a restart after a failure leaves it), recognition
     * stops: at most the one being built starts a session.
     */
    @Test
    public void recognitionStoppedWhileRestartingStops() throws Exception {
        start("0", "0");
        await(() -> sessions() > 0);
        Object stream = stream();
        // Waits in real time, up to 10 s, for the gap between two recognizers, and goes on after
        // the timeout as well.
        for (long end = System.currentTimeMillis() + 10000; ReflectionHelpers.getField(stream, "recognizer") != null
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
        }
        service.destroy();
        service = null;
        // Only the recognizer already being built may still add a session.
        long sessions = sessions();
        AppStart.run(3000);
        assertTrue(sessions() <= sessions + 1);
    }

    /**
     * zh-CN gives the SDK its phrase list, and after three connection failures the recognizer
     * falls back to iFlytek (mandarin) with the microphone's audio. The stand-in has an English
     * model only and refuses zh_cn with error 11201, which the app takes as final: the fallback
     * keeps the audio for a session that the stand-in can't give, so no caption comes from it.
     */
    @Test
    public void recognitionInChineseFallsBackToIflytekWithTheMicrophone() throws Exception {
        start("1", "1");
        // Id "1" gives zh-CN.
        await(() -> sdkSet("SPEECH-RecoLanguage", "zh-CN") > 0);
        await(() -> traced("Created 'CSpxPhraseListGrammar'") > 0);

        // Waits for the fallback before reading it, since it is created only after three failures.
        await(() -> ReflectionHelpers.getField(stream(), "offlineRecognizer") != null);
        OfflineRecognizer fallback = ReflectionHelpers.getField(stream(), "offlineRecognizer");
        await(() -> ((ByteArrayOutputStream) ReflectionHelpers.getField(fallback, "audioBuffer")).size() > 0);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("onError: (11201) No speech model for language zh_cn")));
    }

    /** Stopped at once, recognition in Chinese doesn't fall back to iFlytek 15 s later. */
    @Test
    public void recognitionInChineseStoppedAtOnceStartsNoFallback() throws Exception {
        start("1", "1");
        // Waits until an SDK recognizer exists, so the stop lands while it is in use.
        await(() -> stream() != null && ReflectionHelpers.getField(stream(), "recognizer") != null);
        Object stream = stream();
        service.destroy();
        service = null;
        // Lets the stream finish what the stop queued before the clock moves.
        ReflectionHelpers.<ExecutorService>getField(stream, "executor").submit(() -> { }).get();
        // 16 s of main-looper time, one second past the 15 s fallback delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNull(ReflectionHelpers.getField(stream, "offlineRecognizer"));
    }

    @Test
    public void translationPairGivesTheTranslationRecognizerBothLanguagesAndRestarts() throws Exception {
        // Ids "0" and "6" give en-US into French, as the trace shows.
        start("0", "6");
        await(() -> sdkSet("SPEECH-RecoLanguage", "en-US") > 0 && sdkSet("TRANSLATION-ToLanguages", "fr") > 0);
        // A second session means the translation recognizer restarted.
        await(() -> sessions() > 1);
    }
}
