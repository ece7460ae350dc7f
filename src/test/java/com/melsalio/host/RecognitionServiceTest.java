package com.melsalio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import com.google.gson.JsonObject;
import com.melsalio.host.datamodel.HearBySeeDatabase;
import com.melsalio.host.datamodel.RecognizedRecord;
import com.melsalio.host.util.AESUtils;
import com.melsalio.host.view.TerminalScreenView;
import com.melsalio.logserver.LogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Live captions from the phone's microphone, from the app's start: the main screen starts the
 * service, which runs the microphone's speech through the iFlytek stand-in onto the screen, into
 * the history and into a usage record for the log server.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionServiceTest {
    private static final String SENTENCE = "good morning everyone";

    @Test
    public void microphoneSpeechBecomesCaptionsHistoryAndAUsageRecord() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 and a 16 MiB size limit, so the finished log file of a little over 2 MB is
        // accepted.
        LogServer server = new LogServer(0, 16 << 20);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_speech_engine", "2")
                .putString("key_iflytek_recognition_language", "en_us")
                .putBoolean("key_keep_recognized_history_locally", true)
                .putString("key_log_server", server.getUrl())
                .commit();
        // As on a device, the app has an Android id (usage records carry it).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // Audio is queued before launch, so it is ready when the service starts recording.
        AppStart.feedMicrophone(speech(app));
        Activity main = AppStart.launch();

        // Android's part: it runs the service the main screen started, in the foreground with a
        // notification that opens the main screen.
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records started services; the test creates this one and starts it with
        // flags 0 and startId 1.
        ServiceController<RecognitionService> service = Robolectric.buildService(RecognitionService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The partial caption shows in the live row of the result monitor before any final result.
        TerminalScreenView monitor = main.findViewById(R.id.recognised_result_view);
        // Waits up to 30 s of app time for the partial caption.
        await(() -> AppStart.texts(monitor).contains(SENTENCE));
        // The live row is the parent of the microphone view.
        View live = (View) monitor.getMicrophoneView().getParent();
        assertTrue(AppStart.texts(live).contains(SENTENCE));
        // A partial result is never stored in the history.
        assertTrue(history().isEmpty());
        // The final one is kept in the history and stays on screen in a finished row.
        await(() -> !history().isEmpty());
        assertEquals(SENTENCE, history().get(0).text);
        // Gives the monitor time to move the final text out of the live row.
        AppStart.run(200);
        assertTrue(AppStart.texts(monitor).contains(SENTENCE));
        assertFalse(AppStart.texts(live).contains(SENTENCE));

        // The STT record goes to the server once its log file is finished (over 2 MB here).
        UsageReporter.reportIflytekTts("en_us", "slt", new String(new char[2100000]).replace('\0', 'a'));
        UsageReporter.reportIflytekTts("en_us", "slt", "done");
        await(() -> sttRecord(server) != null);
        assertEquals(SENTENCE, sttRecord(server).getData1());
        assertEquals(Usage.UsageRecord.ENGINE.ENGINE_IFLYTEK, sttRecord(server).getEngine());

        // Destroying the service must also take it out of the foreground.
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        server.stop();
    }

    /**
     * The main screen opened again while a phrase's audio still flows: the next phrase shows on the
     * new screen.
     */
    @Test
    public void mainScreenOpenedAgainShowsTheNextPhrase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_speech_engine", "2")
                .putString("key_iflytek_recognition_language", "en_us")
                .putBoolean("key_keep_recognized_history_locally", true)
                .commit();
        byte[] speech = speech(app);
        // Speech, then 4 s of zero bytes (32000 bytes per second of 16 kHz 16-bit mono × 4 =
        // 128000), then the same speech again.
        byte[] microphone = new byte[speech.length * 2 + 32000 * 4];
        System.arraycopy(speech, 0, microphone, 0, speech.length);
        System.arraycopy(speech, 0, microphone, microphone.length - speech.length, speech.length);
        AppStart.feedMicrophone(microphone);
        AppStart.launch();
        ServiceController<RecognitionService> service = Robolectric.buildService(RecognitionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The first phrase is kept before the screen is opened again.
        await(() -> history().size() == 1);

        // A second launch creates a new main screen; the monitor is taken from that one.
        TerminalScreenView monitor = AppStart.launch().findViewById(R.id.recognised_result_view);
        await(() -> history().size() == 2);
        AppStart.run(200);
        service.destroy();
        // The engine may hear the second phrase a little differently; it shows as it was kept.
        assertTrue(AppStart.texts(monitor).contains(history().get(0).text));
    }

    /**
     * With the badge chosen and not found, the service runs past its 30-minute wake lock and
     * stops; the main screen opened after the stop takes no wake lock.
     */
    @Test
    public void serviceStopsAfterItsWakeLockExpiredAndTakesNoneAfterwards() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_speech_engine", "2")
                .putString("key_iflytek_recognition_language", "en_us")
                .putString("key_accessory_type", "4")
                .commit();
        AppStart.launch();
        ServiceController<RecognitionService> service = Robolectric.buildService(RecognitionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // One minute past the 30-minute timeout; the lock counts as released without the service
        // letting it go.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.destroy();

        // If this launch took a lock, it would be the latest one and held, so the assertion also
        // proves that none was taken.
        AppStart.launch();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static Usage.UsageRecord sttRecord(LogServer server) throws Exception {
        for (JsonObject item : server.getUsageItems()) {
            // Uploads are URL-safe Base64 without padding of AES-encrypted UsageRecord bytes.
            byte[] data = Base64.decode(item.get("data").getAsString(), Base64.URL_SAFE | Base64.NO_PADDING);
            Usage.UsageRecord record = Usage.UsageRecord.parseFrom(AESUtils.decrypt(data));
            // Returns the first STT record; records of other types are skipped.
            if (record.getType() == Usage.UsageRecord.TYPE.TYPE_STT) {
                return record;
            }
        }
        return null;
    }

    /** The kept records, read off the main thread as Room wants. */
    private static List<RecognizedRecord> history() throws Exception {
        // queryRecent(0, 10) returns at most 10 records.
        return Executors.newSingleThreadExecutor().submit(() -> HearBySeeDatabase.getInstance().recognizedRecordDao().queryRecent(0, 10)).get();
    }

    /** flite's voice as 16 kHz 16-bit mono PCM, as SpeechServiceTest makes it. */
    static byte[] speech(Application app) throws Exception {
        // Both files are in the cache dir and are overwritten on each call.
        File wav = new File(app.getCacheDir(), "speech.wav");
        File pcm = new File(app.getCacheDir(), "speech.pcm");
        // Needs flite and sox on the PATH; a non-zero exit fails the test with the command line as
        // the message.
        run("flite", "-voice", "slt", "-t", SENTENCE, "-o", wav.getPath());
        // Raw output has no header, so the bytes go straight to the microphone: signed 16-bit
        // little-endian samples at 16 kHz, mono.
        run("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", "-t", "raw", pcm.getPath());
        return Files.readAllBytes(pcm.toPath());
    }

    private static void run(String... command) throws Exception {
        assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).start().waitFor());
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the app until the check holds, for at most 30 s. */
    private static void await(Check check) throws Exception {
        // 150 × 200 ms = 30 s of app time. The check is run once more after the loop so that a
        // timeout fails the assertion.
        for (int i = 0; i < 150 && !check.holds(); i++) {
            AppStart.run(200);
        }
        assertTrue(check.holds());
    }
}
