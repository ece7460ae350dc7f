/*
 * Exposes a native sample-rate converter for raw audio byte arrays, used either through a handle
 * for streamed chunks or through a static one-shot call. With a handle, process converts each
 * chunk and flush passes no input, so it can follow the last process call to collect any output
 * still pending. release frees the native resampler. The static initializer resolves a logger by
 * reflection, with an Android Log fallback, and loads the HearBySee native library.
 */
package com.melsalio.hearbysee;

import android.util.Log;

import androidx.annotation.Keep;

import com.melsalio.logger.Logger;

import java.lang.reflect.InvocationTargetException;

public class AudioResample {
    /**
     * Native resampler pointer. It is 0 when nativeInit returned 0 or after release, and process
     * and flush then return 0 without calling native code.
     */
    public long handle;
    @Keep
    private static Logger logger;
    static {
        try {
            // Uses LoggerFactory.getLogger when it exists; otherwise it logs to Android Log under
            // the tag DBug with an [AudioResample] prefix.
            logger = (Logger) Class.forName("com.melsalio.logger.LoggerFactory").getDeclaredMethod("getLogger", String.class).invoke(null, "AudioResample");
        } catch (NoSuchMethodException | InvocationTargetException | ClassNotFoundException | IllegalAccessException e) {
            logger = new Logger() {

                @Override
                public void trace(String message) {
                    Log.v("DBug", "[AudioResample] " + message);
                }

                @Override
                public void trace(String message, Throwable throwable) {
                    Log.v("DBug", "[AudioResample] " + message, throwable);
                }

                @Override
                public void debug(String message) {
                    Log.d("DBug", "[AudioResample] " + message);
                }

                @Override
                public void debug(String message, Throwable throwable) {
                    Log.d("DBug", "[AudioResample] " + message, throwable);
                }

                @Override
                public void info(String message) {
                    Log.i("DBug", "[AudioResample] " + message);
                }

                @Override
                public void info(String message, Throwable throwable) {
                    Log.i("DBug", "[AudioResample] " + message, throwable);
                }

                @Override
                public void warn(String message) {
                    Log.w("DBug", "[AudioResample] " + message);
                }

                @Override
                public void warn(String message, Throwable throwable) {
                    Log.w("DBug", "[AudioResample] " + message, throwable);
                }

                @Override
                public void error(String message) {
                    Log.e("DBug", "[AudioResample] " + message);
                }

                @Override
                public void error(String message, Throwable throwable) {
                    Log.e("DBug", "[AudioResample] " + message, throwable);
                }

                @Override
                public void error(Throwable throwable) {
                    Log.e("DBug", "[AudioResample]", throwable);
                }
            };
        }
        // Runs when the class loads, so even the static oneshot can call native code without
        // creating an instance.
        System.loadLibrary("HearBySee");
    }
    @Keep
    private native long nativeInit(int fromSampleRate, int toSampleRate, int channels);
    @Keep
    private native int nativeProcess(long resample, byte[] from, int fromLength, byte[] to, int toCapacity);
    @Keep
    private native void nativeRelease(long resample);
    @Keep
    private static native int nativeStereoMonoInside(byte[] from, int fromLength, int sampleSize);
    @Keep
    private static native int nativeStereoMono(byte[] from, int fromOffset, int fromLength, byte[] to, int toOffset, int toCapacity);
    @Keep
    private static native int nativeOneshot(int fromSampleRate, int toSampleRate, int channels, byte[] from, int fromLength, byte[] to, int toCapacity);
    /**
     * Converts a whole buffer in one native call; no handle is created, so nothing needs
     * releasing.
     */
    @Keep
    public static int oneshot(int fromRate, int toRate, int channels, byte[] from, int fromLength, byte[] to, int toCapacity) {
        return nativeOneshot(fromRate, toRate, channels, from, fromLength, to, toCapacity);
    }
    /**
     * Creates the native handle immediately; a zero result leaves process and flush returning 0.
     */
    @Keep
    public AudioResample(int fromSampleRate, int toSampleRate, int channels) {
        handle = nativeInit(fromSampleRate, toSampleRate, channels);
    }
    /**
     * Returns the native call's count, or 0 when the handle is 0, without touching either array.
     */
    @Keep
    public int process(byte[] from, int fromLength, byte[] to, int toCapacity) {
        return handle == 0 ? 0 : nativeProcess(handle, from, fromLength, to, toCapacity);
    }
    /**
     * Sends null input with length 0, so only output the native side can produce without new data
     * is written into to; returns 0 when released.
     */
    @Keep
    public int flush(byte[] to, int toCapacity) {
        return handle == 0 ? 0 : nativeProcess(handle, null, 0, to, toCapacity);
    }
    /**
     * Frees the resampler and zeroes the handle; a second call finds 0 and does nothing.
     */
    @Keep
    public void release() {
        if (handle != 0) {
            nativeRelease(handle);
            handle = 0;
        }
    }
}
