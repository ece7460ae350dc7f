package com.melsalio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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

import com.melsalio.host.util.AESUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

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
        EditText input = main.findViewById(R.id.id_text_input_edit_text);
        input.setText("good morning");
        main.findViewById(R.id.id_text_input_send_button).performClick();
        AppStart.run(500);
        assertTrue(AppStart.texts(main.findViewById(R.id.recognised_result_view)).contains("good morning"));
        assertEquals("", input.getText().toString());
        // SpeechService got the text: with no Azure config it shows why it can't read it aloud.
        assertEquals(main.getString(R.string.policy_forbidden), toastText());
    }

    @Test
    public void bannerShowsNetworkLostUntilTheNetworkReturns() {
        ConnectivityManager manager = main.getApplicationContext().getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        TextView banner = main.findViewById(R.id.status_banner_view);
        String lost = main.getString(R.string.network_lost);

        shadowOf(manager).setActiveNetworkInfo(null);
        shadowOf(manager).getNetworkCallbacks().forEach(callback -> callback.onLost(manager.getActiveNetwork()));
        AppStart.run(500);
        assertTrue(banner.isShown());
        assertEquals(lost, banner.getText().toString());

        shadowOf(manager).setActiveNetworkInfo(network);
        shadowOf(manager).getNetworkCallbacks().forEach(callback -> callback.onAvailable(manager.getActiveNetwork()));
        AppStart.run(500);
        assertFalse(banner.getText().toString().contains(lost));
    }

    @Test
    public void holdToTalkTranslatesTheMicrophoneAndShowsTheConnectionFailure() {
        Context app = main.getApplicationContext();
        byte[] config = AESUtils.encrypt("madeupregion = 0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        SettingsStore.saveAzureSpeechConfig(app, Base64.encodeToString(config, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), true);
        // Voice mode needs a speech translation pair; hold-to-talk goes from en-US to French.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_speech_translation_language", "1")
                .putString("key_text_translation_language", "6").commit();
        main.findViewById(R.id.id_text_input_voice_button).performClick();
        AppStart.run(1000);
        AtomicLong heard = AppStart.feedMicrophone(new byte[64000]);

        View voice = main.findViewById(R.id.id_voice_input_voice_button);
        touch(voice, MotionEvent.ACTION_DOWN);
        String failure = main.getString(R.string.speech_service_error_connection_failure);
        for (int i = 0; i < 100 && !failure.equals(toastText()); i++) {
            AppStart.run(200);
        }
        touch(voice, MotionEvent.ACTION_UP);
        AppStart.run(200);

        assertEquals(failure, toastText());
        assertTrue(heard.get() > 0);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("AzureTranslationSpeechRecognizer en-US -> fr")));
    }
}
