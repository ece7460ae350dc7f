/*
 * Runs the speech service end to end on one instance: preferences pick engine "2" with en_us
 * recognition, speech made by flite and sox is fed in as raw PCM, and a final result is awaited;
 * recognition is then stopped and a phrase is spoken back. Both callbacks only add to lists, and
 * waitFor keeps the main looper and real time moving until a list fills. flite and sox must be
 * installed, or run fails the test.
 */
package com.melsalio.host.model;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melsalio.host.speech.ConfigInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {

    /** The iFlytek engine ("2") recognises spoken English and speaks text for the accessory. */
    @Test
    public void iflytekEngineRecognisesSpeechAndSpeaksText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_speech_engine", "2")
                .putString("key_iflytek_recognition_language", "en_us")
                .commit();
        ConfigInitializer.init(context);
        SpeechService.init(context);
        SpeechService service = SpeechService.getInstance();

        List<String> finals = new ArrayList<>();
        // Only final results are kept; partial results are dropped.
        service.startRecognition(new Bounds(0, 0), new SpeechCallback() {
            @Override
            public void onFinalResult(String result, String source) {
                finals.add(result);
            }

            @Override
            public void onPartialResult(String result, String source) {
            }
        });
        // flite's voice at 16 kHz mono, then 3 s of silence to end the speech
        File wav = new File(context.getCacheDir(), "speech.wav");
        File pcm = new File(context.getCacheDir(), "speech.pcm");
        run("flite", "-voice", "slt", "-t", "good morning everyone", "-o", wav.getPath());
        // sox writes headerless 16 kHz mono 16-bit signed little-endian samples, the layout
        // feedAudio is given here.
        run("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", "-t", "raw", pcm.getPath());
        byte[] speech = Files.readAllBytes(pcm.toPath());
        service.feedAudio(speech, 0, speech.length);
        // 96000 bytes / 2 bytes per sample / 16000 samples per second = 3 s of zero samples.
        service.feedAudio(new byte[96000], 0, 96000);
        waitFor(() -> !finals.isEmpty());
        service.stopRecognition();
        // contains rather than equals, so extra words or punctuation around the phrase still pass;
        // the message shows every final result.
        assertTrue(finals.toString(), finals.get(0).contains("good morning everyone"));

        List<byte[]> audio = new ArrayList<>();
        service.speakWithCallback("hello world", (data, first, last) -> audio.add(data));
        // The check after this counts bytes: 8000 bytes / 2 / 16000 Hz = 0.25 s.
        waitFor(() -> !audio.isEmpty());
        // more than a quarter of a second of 16 kHz 16-bit audio
        assertTrue(audio.get(0).length > 8000);
    }

    /**
     * Only the exit status is checked, and a failure reports the whole command line.
     */
    private static void run(String... command) throws Exception {
        assertTrue(String.join(" ", command), new ProcessBuilder(command).start().waitFor() == 0);
    }

    /** Runs the main looper until the condition holds or 30 s have passed. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper's clock by 50 ms and sleeps 50 ms so other threads
        // can run; 600 rounds come to 30 s.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a timeout fails here rather than passing silently.
        assertTrue(condition.getAsBoolean());
    }
}
