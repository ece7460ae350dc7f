/*
 * Feeds encoded bytes to a native decoder and delivers decoded output through a listener callback.
 * Callers construct it with a listener, call prepare to create the native handle, call write
 * repeatedly, and finally call release; write does nothing until prepare succeeds. nativeInit
 * receives two 2 MiB direct buffers and a WeakReference to this object. The native side passes
 * that reference back to the static onDecodeData, so holding it does not keep the decoder
 * reachable.
 */
package com.melsalio.hearbysee;

import android.util.Log;

import androidx.annotation.Keep;

import com.melsalio.logger.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

public class FlacDecoder {
    /**
     * Native decoder pointer; it is 0 before prepare, after a failed prepare and after release.
     */
    public long handle;
    /**
     * Public and read on every callback, so it can be replaced, or set to null to drop decoded
     * output.
     */
    public DecodeDataListener listener;
    /**
     * Direct buffers, so native code can address their memory; both are handed to nativeInit and
     * reused for as long as the handle lives.
     */
    public ByteBuffer inBuffer = ByteBuffer.allocateDirect(2097152);
    public ByteBuffer outBuffer = ByteBuffer.allocateDirect(2097152);
    @Keep
    private static Logger logger;
    static {
        try {
            // Uses LoggerFactory.getLogger when it exists; otherwise it logs to Android Log under
            // the tag DBug with a [FlacDecoder] prefix.
            logger = (Logger) Class.forName("com.melsalio.logger.LoggerFactory").getDeclaredMethod("getLogger", String.class).invoke(null, "FlacDecoder");
        } catch (NoSuchMethodException | InvocationTargetException | ClassNotFoundException | IllegalAccessException e) {
            logger = new Logger() {
                @Override
                public void trace(String message) {
                    Log.v("DBug", "[FlacDecoder] " + message);
                }

                @Override
                public void trace(String message, Throwable throwable) {
                    Log.v("DBug", "[FlacDecoder] " + message, throwable);
                }

                @Override
                public void debug(String message) {
                    Log.d("DBug", "[FlacDecoder] " + message);
                }

                @Override
                public void debug(String message, Throwable throwable) {
                    Log.d("DBug", "[FlacDecoder] " + message, throwable);
                }

                @Override
                public void info(String message) {
                    Log.i("DBug", "[FlacDecoder] " + message);
                }

                @Override
                public void info(String message, Throwable throwable) {
                    Log.i("DBug", "[FlacDecoder] " + message, throwable);
                }

                @Override
                public void warn(String message) {
                    Log.w("DBug", "[FlacDecoder] " + message);
                }

                @Override
                public void warn(String message, Throwable throwable) {
                    Log.w("DBug", "[FlacDecoder] " + message, throwable);
                }

                @Override
                public void error(String message) {
                    Log.e("DBug", "[FlacDecoder] " + message);
                }

                @Override
                public void error(String message, Throwable throwable) {
                    Log.e("DBug", "[FlacDecoder] " + message, throwable);
                }

                @Override
                public void error(Throwable throwable) {
                    Log.e("DBug", "[FlacDecoder]", throwable);
                }
            };
        }
        // Loaded after the logger is set, so a missing library surfaces as UnsatisfiedLinkError on
        // first use of the class.
        System.loadLibrary("HearBySee");
    }
    @Keep
    private native long nativeInit(ByteBuffer inBuffer, ByteBuffer outBuffer, Object ref);
    @Keep
    private native boolean nativeProcess(long handle, byte[] buffer, int offset, int length);
    @Keep
    private native void nativeRelease(long handle);
    @Keep
    private native int nativeGetState(long handle);
    /** Called by Native */
    @Keep
    private static void onDecodeData(Object ref/*WeakReference<FlacDecoder>*/, ByteBuffer buffer) {
        // The cast requires the native side to pass back the WeakReference given to nativeInit. If
        // the decoder was collected or has no listener, the buffer is dropped.
        FlacDecoder self = ((WeakReference<FlacDecoder>) ref).get();
        if (self != null && self.listener != null) {
            self.listener.onDecodeData(buffer);
        }
    }
    @Keep
    public FlacDecoder(DecodeDataListener listener) {
        this.listener = listener;
    }
    /**
     * Returns false and logs an error when nativeInit yields 0; write then stays a no-op.
     */
    @Keep
    public boolean prepare() {
        handle = nativeInit(inBuffer, outBuffer, new WeakReference<>(this));
        if (handle == 0) {
            logger.error("prepare failed");
            return false;
        }
        return true;
    }
    /**
     * Passes the byte range to the native decoder. A false result is logged together with the
     * native state code rather than thrown, so callers see no error.
     */
    @Keep
    public void write(byte[] data, int offset, int length) {
        if (handle == 0) {
            return;
        }
        if (!nativeProcess(handle, data, offset, length)) {
            logger.error("Native Process error: " + nativeGetState(handle));
        }
    }
    /**
     * Logs, frees the native decoder if one exists, and zeroes the handle so later write calls
     * return early; repeated calls skip the native release.
     */
    @Keep
    public void release() {
        logger.info("release");
        if (handle != 0) {
            nativeRelease(handle);
        }
        handle = 0;
    }
    /**
     * Implemented by callers to receive each ByteBuffer that native code passes to onDecodeData.
     */
    @Keep
    public interface DecodeDataListener {
        @Keep
        void onDecodeData(ByteBuffer output);
    }
}
