/*
 * Tests reading typed text aloud: each test launches the app, writes the TTS preferences with
 * startWithTtsSettings, types text with send and then looks at the engine's output. For iFlytek it
 * counts the audio bytes written to ShadowAudioTrack and reads the synthesizer's params. For
 * Google TTS it first installs the engine, reports it ready and turns it on, then reads the spoken
 * text and parameters. For Azure, with a saved config, it waits for the TTS error toast and parses
 * the SSML texts the app logs.
 */
package com.melsalio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.iflytek.cloud.SpeechSynthesizer;
import com.melsalio.host.util.AESUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xml.sax.InputSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Typed text read aloud from the main screen by the engine the settings choose, with the TTS
 * settings' voice, speed, pitch and volume.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

    private static Activity startWithTtsSettings(String engine) throws Exception {
        Activity main = AppStart.launch();
        // commit writes the settings at once, so they are in place before any text is sent.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("key_speech_engine", engine)
                .putString("key_iflytek_tts_speaker", "henry")
                .putInt("key_tts_speed", 70)
                .putInt("key_tts_pitch", 40)
                .putInt("key_tts_volume", 80).commit();
        return main;
    }

    private static void send(Activity main, String text) {
        ((EditText) main.findViewById(R.id.id_text_input_edit_text)).setText(text);
        main.findViewById(R.id.id_text_input_send_button).performClick();
    }

    @Test
    public void iflytekEngineSpeaksTypedTextWithTheTtsSettings() throws Exception {
        Activity main = startWithTtsSettings("2");
        AtomicLong played = new AtomicLong();
        // Adds the byte count of every write to any audio track.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
        send(main, "hello world");
        // 16000 bytes of 16 kHz 16-bit mono audio is 8000 samples.
        for (int i = 0; i < 100 && played.get() < 16000; i++) {
            AppStart.run(100);
        }
        // at least half a second of 16 kHz 16-bit speech, from the stand-in set up as the settings say
        assertTrue(played.get() >= 16000);
        // The params are read from the synthesizer that createSynthesizer returns here. Each
        // setting is stored as a string, so speed 70 is "70".
        Map<String, String> params = ReflectionHelpers.getField(SpeechSynthesizer.createSynthesizer(main, null), "params");
        assertEquals("henry", params.get("voice_name"));
        assertEquals("70", params.get("speed"));
        assertEquals("40", params.get("pitch"));
        assertEquals("80", params.get("volume"));
    }

    @Test
    public void googleTtsWhenInstalledAndOnSpeaksTypedText() throws Exception {
        Activity main = startWithTtsSettings("1");
        // Google's engine is installed while the app runs, with an offline US English voice.
        PackageInfo google = new PackageInfo();
        google.packageName = "com.google.android.tts";
        shadowOf(main.getPackageManager()).installPackage(google);
        // The false argument means the voice needs no network connection.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-local", Locale.US, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.google.android.tts")));
        AppStart.run(200);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not report engine start-up by itself, so the test calls onInit with
        // SUCCESS.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("key_use_google_tts", true).commit();

        send(main, "hello world");
        AppStart.run(200);
        assertEquals(Collections.singletonList("hello world"), shadowOf(tts).getSpokenTextList());
        // Volume 80 reaches the utterance as 0.8.
        assertEquals(0.8f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f);
        // setSpeechRate and setPitch keep their values (in percent) for every utterance
        Bundle engineParams = ReflectionHelpers.getField(tts, "mParams");
        // Speed 70 shows up as rate 120 and pitch 40 as 90, each 50 above its setting.
        assertEquals(120, engineParams.getInt("rate"));
        assertEquals(90, engineParams.getInt("pitch"));
    }

    @Test
    public void azureTtsOutOfReachShowsTheTtsError() throws Exception {
        Activity main = startWithTtsSettings("1");
        byte[] config = AESUtils.encrypt("madeupregion = 0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        SettingsStore.saveAzureSpeechConfig(main, Base64.encodeToString(config, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), true);
        // A sentence too long for one request, then one with an ampersand.
        String longSentence = String.join(" ", Collections.nCopies(130, "word"));
        send(main, longSentence + ", Tom & Jerry");
        // Waits for up to 300 rounds, until there is a toast and at least two SSML texts have been
        // logged.
        for (int i = 0; i < 300 && (ShadowToast.getLatestToast() == null || ssmlTexts().size() < 2); i++) {
            AppStart.run(100);
        }
        // The TTS error toast has a custom view, so its text is read from text1.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.text1);
        assertEquals(main.getString(R.string.tts_error), toast.getText().toString());
        // The SSML of the requests, as the app logs it, reads as XML and holds all of the text.
        StringBuilder spoken = new StringBuilder();
        for (String text : ssmlTexts()) {
            // Wrapping each text in speak tags lets it parse as XML. The ampersand parses only if
            // the SSML escapes it, and getTextContent gives it back as "&".
            spoken.append(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader("<speak>" + text + "</speak>")))
                    .getDocumentElement().getTextContent());
        }
        // The requests' texts, joined with nothing between them, hold every word but not the comma
        // after the long sentence.
        assertEquals(longSentence + " Tom & Jerry", spoken.toString());
    }

    /** The text each Azure TTS request put into its SSML, as the app logs it. */
    private static List<String> ssmlTexts() {
        // Each matching log line must contain ", total length ". Without it, lastIndexOf gives -1
        // and substring throws.
        String prefix = "[AzureSpeechSynthesizer] Speak ";
        return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith(prefix))
                .map(log -> log.msg.substring(prefix.length(), log.msg.lastIndexOf(", total length ")))
                .collect(Collectors.toList());
    }
}
