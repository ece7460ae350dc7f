package com.melsalio.logger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps error logs and crashes in files (files/logs/&lt;millis&gt;.log) until LogSender has sent
 * them. Error-level messages of every logger reach it through LoggerFactory; an uncaught exception
 * is written before the previous handler runs.
 */
public class ErrorLogStore {
    private static File dir;
    private static File current;
    private static Context appContext;
    private static boolean handlerInstalled;

    /**
     * May be called again; it then starts a new file. The crash handler is installed only once, so
     * it never chains to itself.
     */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        dir = new File(context.getFilesDir(), "logs");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w("DBug", "[ErrorLogStore] Create log dir failed");
        }
        current = null;
        if (!handlerInstalled) {
            handlerInstalled = true;
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            // The crash is written before the previous handler runs, since that handler may end
            // the process.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                record("CRASH in thread " + thread.getName(), throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            });
        }
    }

    /**
     * The application context given to init, or null before it.
     */
    public static synchronized Context getContext() {
        return appContext;
    }

    public static synchronized boolean hasPendingLogs() {
        return listLogs().length > 0;
    }

    /**
     * Closes the file being written and returns all kept log files, oldest first. Logs recorded
     * from now on go to a new file, so deleting the returned ones loses nothing.
     */
    public static synchronized File[] takePendingLogs() {
        current = null;
        return listLogs();
    }

    static synchronized void record(String message, Throwable throwable) {
        // Records made before init are dropped.
        if (dir == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // Locale.US keeps the timestamp in ASCII digits whatever the device locale.
        text.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(' ').append(message).append('\n');
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            text.append(trace);
        }
        if (current == null) {
            // A new file never reuses the name of one already taken for sending.
            long name = System.currentTimeMillis();
            // If 5000.log exists, 5001.log is tried, and so on.
            while ((current = new File(dir, name + ".log")).exists()) {
                name++;
            }
        }
        // Appends, and closes the file after every record, so what is written survives a crash.
        // Failures go to Log rather than Logger, which would call back into record.
        try (FileOutputStream out = new FileOutputStream(current, true)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("DBug", "[ErrorLogStore] Write log failed", e);
        }
    }

    private static File[] listLogs() {
        // Only .log files. A missing or unreadable directory gives an empty array, never null.
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.endsWith(".log"));
        if (files == null) {
            return new File[0];
        }
        // Path order is time order while the millisecond names have the same number of digits.
        Arrays.sort(files);
        return files;
    }
}
