/*
 * Tests the main screen, with each test launching the app afresh in start. They check what the
 * screen first shows, that sent text reaches the monitor, that the banner follows network loss and
 * return, and hold-to-talk. Network changes come from the shadow ConnectivityManager: the test
 * sets the active network and then calls the registered callbacks itself. The hold-to-talk test
 * saves an encrypted speech config and feeds the microphone repeated speech. It starts
 * RecognitionService from the intent the launch queued and wraps the live recognizer to count the
 * bytes it is fed. Those counts before, during and after the hold show where the audio went.
 */
package com.melsalio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalio.host.model.SpeechService;
import com.melsalio.host.util.AESUtils;
import com.melsalio.host.view.InputGroupView;
import com.melsalio.host.view.TerminalScreenView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import app.speech.SpeechRecognizerBase;

/**
 * The main screen, each test from the app's start: the screen, typed text, the network banner and
 * hold-to-talk.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Activity main;

    @Before
    public void start() throws Exception {
        main = AppStart.launch();
    }

    /**
     * Handles both kinds of toast: one with a custom view, read from its text1, and a plain text
     * toast. Gives null when no toast has been shown.
     */
    private String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        return toast.getView() != null
                ? ((TextView) toast.getView().findViewById(android.R.id.text1)).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    private void touch(View view, int action) {
        // One event at the view's centre, in the view's own coordinates, with down time and event
        // time both now.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    @Test
    public void startShowsMainScreenWithBannerAndInputGroup() {
        assertTrue(main instanceof MainActivity);
        TextView banner = main.findViewById(R.id.status_banner_view);
        // The network is there but the Internet is not.
        assertTrue(banner.isShown());
        assertEquals(main.getString(R.string.network_connected_no_internet), banner.getText().toString());
        assertTrue(main.findViewById(R.id.id_text_input_edit_text).isShown());
        assertTrue(main.findViewById(R.id.recognised_result_view).isShown());
    }

    @Test
    public void typedTextIsAppendedAndReadAloud() {
        // A message added to the monitor while the live row records stays when the text comes.
        TerminalScreenView monitor = main.findViewById(R.id.recognised_result_view);
        // The live row is opened before the message is added. This checks that the message is kept
        // once the sent text arrives, not replaced by it.
        monitor.startRecording(true);
        monitor.addMessage("see you", "", true);
        EditText input = main.findViewById(R.id.id_text_input_edit_text);
        input.setText("good morning");
        main.findViewById(R.id.id_text_input_send_button).performClick();
        AppStart.run(500);
        assertTrue(AppStart.texts(monitor).containsAll(Arrays.asList("see you", "good morning")));
        // A send empties the input field.
        assertEquals("", input.getText().toString());
        // SpeechService got the text: with no Azure config it shows why it can't read it aloud.
        assertEquals(main.getString(R.string.policy_forbidden), toastText());
    }

    @Test
    public void bannerShowsNetworkLostUntilTheNetworkReturns() {
        ConnectivityManager manager = main.getApplicationContext().getSystemService(ConnectivityManager.class);
        // Kept so the same network can be restored later.
        NetworkInfo network = manager.getActiveNetworkInfo();
        TextView banner = main.findViewById(R.id.status_banner_view);
        String lost = main.getString(R.string.network_lost);

        // Changing the active network alone notifies no one. The registered callbacks are called
        // directly with onLost, as the platform would.
        shadowOf(manager).setActiveNetworkInfo(null);
        shadowOf(manager).getNetworkCallbacks().forEach(callback -> callback.onLost(manager.getActiveNetwork()));
        AppStart.run(500);
        assertTrue(banner.isShown());
        assertEquals(lost, banner.getText().toString());

        shadowOf(manager).setActiveNetworkInfo(network);
        shadowOf(manager).getNetworkCallbacks().forEach(callback -> callback.onAvailable(manager.getActiveNetwork()));
        AppStart.run(500);
        // Checked by absence: once the network is back, the banner may show a different status,
        // but not the lost one.
        assertFalse(banner.getText().toString().contains(lost));
    }

    /**
     * While the voice button is held, the service's source (the microphone) feeds the hold
     * recognizer, whose level moves the wave, and not the live recognizer; after release the
     * live recognizer gets the audio again.
     */
    @Test
    public void holdToTalkTranslatesTheMicrophoneAndShowsTheConnectionFailure() throws Exception {
        Application app = main.getApplication();
        // The config text is encrypted with AESUtils and then Base64-encoded URL-safe, without
        // padding or line breaks.
        byte[] config = AESUtils.encrypt("madeupregion = 0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        SettingsStore.saveAzureSpeechConfig(app, Base64.encodeToString(config, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), true);
        // Voice mode needs a speech translation pair; hold-to-talk goes from en-US to French.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_speech_translation_language", "1")
                .putString("key_text_translation_language", "6").commit();
        // Speech all along, as the microphone passes on only what sounds like a voice.
        byte[] speech = RecognitionServiceTest.speech(app);
        // Twenty copies laid back to back: copy i starts at i * speech.length. This keeps the
        // microphone giving voice for the whole hold and release.
        byte[] microphone = new byte[speech.length * 20];
        for (int i = 0; i < 20; i++) {
            System.arraycopy(speech, 0, microphone, i * speech.length, speech.length);
        }
        AppStart.feedMicrophone(microphone);
        // Launching the app queued a start of RecognitionService. The service is built from that
        // intent and given a start command so it reads the microphone.
        ServiceController<RecognitionService> service = Robolectric.buildService(RecognitionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Counts what the live recognizer is given.
        SpeechRecognizerBase recognizer = ReflectionHelpers.getField(SpeechService.getInstance(), "activeStream");
        AtomicLong live = new AtomicLong();
        // The wrapper adds each bytesRead to live and passes the audio on. stop and
        // stopRecognition go to the original recognizer, while start does nothing.
        ReflectionHelpers.setField(SpeechService.getInstance(), "activeStream", new SpeechRecognizerBase(app) {
            @Override
            public int feedAudio(byte[] buffer, int offset, int bytesRead) {
                live.addAndGet(bytesRead);
                return recognizer.feedAudio(buffer, offset, bytesRead);
            }

            @Override
            public void stop() {
                recognizer.stop();
            }

            @Override
            public void start() {
            }

            @Override
            public void stopRecognition() {
                recognizer.stopRecognition();
            }
        });
        main.findViewById(R.id.id_text_input_voice_button).performClick();
        AppStart.run(1000);
        // After switching to the voice row, the live recognizer is already being fed.
        assertTrue(live.get() > 0);

        View voice = main.findViewById(R.id.id_voice_input_voice_button);
        touch(voice, MotionEvent.ACTION_DOWN);
        AppStart.run(200);
        // Taken 200 after the press, so audio that reached the live recognizer before the hold
        // took effect is not counted against it.
        long liveAtHold = live.get();
        AppStart.run(2000);
        String failure = main.getString(R.string.speech_service_error_connection_failure);
        InputGroupView input = main.findViewById(R.id.input_group_view);
        // Waits for up to 100 rounds, until both the connection-failure toast and the wave
        // animator are there. The animator shows that the hold recognizer's level reached the
        // input group.
        for (int i = 0; i < 100 && !(failure.equals(toastText()) && ReflectionHelpers.getField(input, "waveShiftAnimator") != null); i++) {
            AppStart.run(200);
        }
        assertTrue(ReflectionHelpers.getField(input, "waveShiftAnimator") != null);
        // Unchanged during the hold: the microphone fed only the hold recognizer.
        assertEquals(liveAtHold, live.get());
        touch(voice, MotionEvent.ACTION_UP);
        AppStart.run(1000);

        assertEquals(failure, toastText());
        // After release the live recognizer is fed again.
        assertTrue(live.get() > liveAtHold);
        // The preferences give hold-to-talk the pair en-US to fr, which the recognizer logs.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("AzureTranslationSpeechRecognizer en-US -> fr")));
        // The SDK recognizer is closed before the next test starts.
        service.destroy();
        // get() blocks until the recognizer's executor has run an empty task submitted after
        // destroy.
        ReflectionHelpers.<ExecutorService>getField(recognizer, "executor").submit(() -> { }).get();
    }
}
