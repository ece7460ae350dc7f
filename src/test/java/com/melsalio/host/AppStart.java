package com.melsalio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Starts the app as Android does (the manifest's launcher activity, after HostApplication; see
 * FreshAppInstall for the install) and plays the user's and the device's part: it follows the
 * activities the app opens, grants the permissions it asks for, runs the main looper and feeds
 * the microphone.
 */
public final class AppStart {
    private AppStart() {
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The class named by the intent's component; it must be an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns the last activity opened, resumed, with the permissions it asked for granted.
     */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The system's permission dialog is played below, by granting.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                activity = open(next);
            }
        }
        // Only the last activity's last request is granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // All-zero results mean PERMISSION_GRANTED for each permission.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        // Lets work posted during startup finish.
        run(500);
        return activity;
    }

    /**
     * Runs the main looper for about the given time, in steps that let other threads work and
     * post to it.
     */
    public static void run(long millis) {
        // idleFor moves the looper's clock while the real sleep gives background threads time. 500
        // ms makes ten steps.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The texts of the shown text views under the given view, in drawing order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Plays 16 kHz 16-bit mono PCM into the microphone in real time, then silence; returns the
     * count of bytes the app has read.
     */
    public static AtomicLong feedMicrophone(byte[] pcm) {
        AtomicLong read = new AtomicLong();
        // An array so the anonymous class can change it.
        long[] start = new long[1];
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                long position = read.get();
                // The clock starts at the first read.
                if (position == 0) {
                    start[0] = System.nanoTime();
                }
                // 32 bytes make one millisecond.
                long wait = position / 32 - (System.nanoTime() - start[0]) / 1_000_000;
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        // An interrupted read delivers nothing and the position does not move.
                        return 0;
                    }
                }
                for (int i = 0; i < size; i++) {
                    // Past the end of the PCM, zeros are fed as silence.
                    buffer[offset + i] = (position + i < pcm.length) ? pcm[(int) position + i] : 0;
                }
                read.addAndGet(size);
                return size;
            }
        });
        return read;
    }
}
