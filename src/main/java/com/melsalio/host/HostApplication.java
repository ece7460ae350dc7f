/*
 * Sets up process-wide services when the application starts: error-log reporting, AESUtils seeded
 * with the app's signing-certificate string, stored speech settings, the database, and the speech
 * service and facade. A single-thread executor, created alongside loading the native library when
 * the class loads, is shared through getExecutor.
 */
package com.melsalio.host;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melsalio.host.datamodel.HearBySeeDatabase;
import com.melsalio.host.model.SpeechFacade;
import com.melsalio.host.model.SpeechService;
import com.melsalio.host.speech.ConfigInitializer;
import com.melsalio.host.util.AESUtils;
import com.melsalio.host.util.LogSender;
import com.melsalio.logger.ErrorLogStore;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HostApplication extends Application {
    private static final ExecutorService executor;

    public static Executor getExecutor() {
        return executor;
    }

    static {
        // One worker thread means queued tasks, such as log sends, run one at a time and never
        // overlap.
        executor = Executors.newSingleThreadExecutor();
        System.loadLibrary("host");
    }

    @SuppressLint("PackageManagerGetSignatures")
    @Override
    public void onCreate() {
        super.onCreate();

        ErrorLogStore.init(this);
        // A daemon timer checks for pending error logs 10 seconds after start and then every 5
        // minutes (5 * 60 * 1000 ms). Sending is handed to the shared executor rather than run on
        // the timer thread.
        new Timer(true).schedule(new TimerTask() {
            private void reportException() {
                LogSender.send(HostApplication.this, "Exception");
            }

            @Override
            public void run() {
                if (ErrorLogStore.hasPendingLogs()) {
                    getExecutor().execute(this::reportException);
                }
            }
        }, 10000, 5 * 60 * 1000);

        // AES
        String signature;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is used. Failing to find the app's own package
            // aborts startup with a RuntimeException.
            signature = packageInfo.signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException notFoundException) {
            throw new RuntimeException("Unsupported platform!!!");
        }
        // The remaining set-up runs in this order once AESUtils has been given the signature.
        AESUtils.initAlgorithm(this, signature);
        SettingsStore.saveAzureSpeechConfig(this, "k2R-mF2Lxl-QYFcyuzgv2bKuB5o9pqsiHHf7cb7XIlAimw7EYQXwYpyeXXtFNEZU", true);
        ConfigInitializer.init(this);

        HearBySeeDatabase.getDatabase(this);

        SpeechService.init(this);
        SpeechFacade.init(this);
    }
}
