/*
 * Each call builds a new anonymous Logger that keeps only its name prefix. Every level writes to
 * android.util.Log at the matching priority. The three error overloads also pass the same prefixed
 * text and throwable to ErrorLogStore.record, which writes nothing until ErrorLogStore.init has
 * set its directory.
 */
package com.melsalio.logger;

import android.util.Log;

/**
 * Makes the app's loggers: android.util.Log under the tag "DBug", each message prefixed with the
 * logger's name. Error-level messages are also kept by ErrorLogStore until they are sent.
 */
public class LoggerFactory {
    private static final String TAG = "DBug";

    public static Logger getLogger(String name) {
        // Built once per logger, so each message only concatenates it; a name "Net" gives "[Net]
        // hello".
        String prefix = "[" + name + "] ";
        return new Logger() {
            @Override
            public void trace(String message) {
                Log.v(TAG, prefix + message);
            }

            @Override
            public void trace(String message, Throwable throwable) {
                Log.v(TAG, prefix + message, throwable);
            }

            @Override
            public void debug(String message) {
                Log.d(TAG, prefix + message);
            }

            @Override
            public void debug(String message, Throwable throwable) {
                Log.d(TAG, prefix + message, throwable);
            }

            @Override
            public void info(String message) {
                Log.i(TAG, prefix + message);
            }

            @Override
            public void info(String message, Throwable throwable) {
                Log.i(TAG, prefix + message, throwable);
            }

            @Override
            public void warn(String message) {
                Log.w(TAG, prefix + message);
            }

            @Override
            public void warn(String message, Throwable throwable) {
                Log.w(TAG, prefix + message, throwable);
            }

            @Override
            public void error(String message) {
                Log.e(TAG, prefix + message);
                // Only error levels reach the store; warn and below stay in the system log alone.
                ErrorLogStore.record(prefix + message, null);
            }

            @Override
            public void error(String message, Throwable throwable) {
                Log.e(TAG, prefix + message, throwable);
                ErrorLogStore.record(prefix + message, throwable);
            }

            @Override
            public void error(Throwable throwable) {
                // The message is the prefix by itself, trailing space included, so the stored line
                // holds the logger's name followed by the stack trace.
                Log.e(TAG, prefix, throwable);
                ErrorLogStore.record(prefix, throwable);
            }
        };
    }
}
