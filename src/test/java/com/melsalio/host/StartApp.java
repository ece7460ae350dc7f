package com.melsalio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Not a test: the README's start command runs it on its own.
 * <pre>mvn -q -o test -Dtest=StartApp [-Dwav=speech.wav] [-Dseconds=5] [-Dpng=target/screen.png]
 *     [-Dsettings=key=value,...]</pre>
 * It stores the settings given (true/false as booleans, other values as strings; for example
 * key_speech_engine=2,key_iflytek_recognition_language=en_us for the iFlytek engine), starts the
 * app (AppStart.launch) and the services the app asks for, plays the WAV file (16 kHz, 16-bit,
 * mono) into the phone's microphone, lets the app run, then prints the texts on
 * screen and the toasts shown, and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // An empty property gives one empty entry. Entries without "=" are skipped. split with
        // limit 2 keeps further "=" in the value, but a value cannot contain a comma.
        for (String setting : System.getProperty("settings", "").split(",")) {
            String[] pair = setting.split("=", 2);
            // Only exact "true" or "false" become booleans; numbers stay strings, for example
            // key_speech_engine=2 stores "2".
            if (pair.length == 2 && (pair[1].equals("true") || pair[1].equals("false"))) {
                settings.putBoolean(pair[0], Boolean.parseBoolean(pair[1]));
            } else if (pair.length == 2) {
                settings.putString(pair[0], pair[1]);
            }
        }
        settings.commit();
        String wav = System.getProperty("wav", "");
        if (!wav.isEmpty()) {
            AudioInputStream in = AudioSystem.getAudioInputStream(new File(wav));
            AudioFormat format = in.getFormat();
            // Rejects anything but 16 kHz, 16-bit, mono, little-endian input, because the bytes
            // are fed to the microphone unchanged.
            if (format.getSampleRate() != 16000 || format.getChannels() != 1
                    || format.getSampleSizeInBits() != 16 || format.isBigEndian()) {
                throw new IllegalArgumentException(wav + " is not 16 kHz 16-bit mono: sox " + wav
                        + " -r 16000 -c 1 -b 16 out.wav converts it");
            }
            // AudioInputStream gives the sample bytes without the WAV header.
            AppStart.feedMicrophone(in.readAllBytes());
        }
        Activity activity = AppStart.launch();
        Application app = activity.getApplication();
        // Drains the started-service queue; services started while an earlier one is created are
        // also started.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
        // A value that is not a number falls back to 5 s.
        AppStart.run(Long.getLong("seconds", 5) * 1000);

        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        for (String text : AppStart.texts(decor)) {
            System.out.println("  " + text.replace("\n", "\n  "));
        }
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The shadow's text is set for makeText toasts; for toasts with a custom view it is
            // null, so the view's texts are printed instead.
            Object text = ReflectionHelpers.getField(shadowOf(toast), "text");
            System.out.println("Toast: " + (text != null ? text : AppStart.texts(toast.getView())));
        }
        // Needs a laid-out decor: a zero width or height makes createBitmap throw. The NATIVE
        // graphics mode makes draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file's directory must already exist.
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
