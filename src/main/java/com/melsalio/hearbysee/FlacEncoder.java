/*
 * Encodes raw 8-bit or 16-bit PCM through a native encoder and delivers the encoded output through
 * a listener callback. After construction, prepare creates the native handle from the stored
 * format fields. write converts each byte chunk into one native-order 32-bit int per sample in
 * inBuffer, then passes the number of sample frames to nativeProcess. release frees the handle.
 * The native side holds only a WeakReference to the encoder and reports output through the static
 * onEncodeData.
 */
package com.melsalio.hearbysee;

import android.util.Log;

import androidx.annotation.Keep;

import com.melsalio.logger.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FlacEncoder {
    /**
     * Native encoder pointer; it is 0 before prepare, after a failed prepare and after release,
     * and write returns early while it is 0.
     */
    public long handle;
    /**
     * bytesPerSample is bitsPerSample shifted right by 3, which truncates: 16 gives 2, 8 gives 1
     * and 12 gives 1.
     */
    public int channels, bitsPerSample, bytesPerSample, sampleRate, compressionLevel;
    public EncodeDataListener listener;
    /**
     * Staging buffer of 32-bit ints in native byte order that native code reads; write replaces it
     * with a larger one when needed.
     */
    public ByteBuffer inBuffer;
    @Keep
    private static Logger logger;
    static {
        try {
            // Uses LoggerFactory.getLogger when it exists; otherwise it logs to Android Log under
            // the tag DBug with a [FlacEncoder] prefix.
            logger = (Logger) Class.forName("com.melsalio.logger.LoggerFactory").getDeclaredMethod("getLogger", String.class).invoke(null, "FlacEncoder");
        } catch (NoSuchMethodException | InvocationTargetException | ClassNotFoundException | IllegalAccessException e) {
            logger = new Logger() {
                @Override
                public void trace(String message) {
                    Log.v("DBug", "[FlacEncoder] " + message);
                }

                @Override
                public void trace(String message, Throwable throwable) {
                    Log.v("DBug", "[FlacEncoder] " + message, throwable);
                }

                @Override
                public void debug(String message) {
                    Log.d("DBug", "[FlacEncoder] " + message);
                }

                @Override
                public void debug(String message, Throwable throwable) {
                    Log.d("DBug", "[FlacEncoder] " + message, throwable);
                }

                @Override
                public void info(String message) {
                    Log.i("DBug", "[FlacEncoder] " + message);
                }

                @Override
                public void info(String message, Throwable throwable) {
                    Log.i("DBug", "[FlacEncoder] " + message, throwable);
                }

                @Override
                public void warn(String message) {
                    Log.w("DBug", "[FlacEncoder] " + message);
                }

                @Override
                public void warn(String message, Throwable throwable) {
                    Log.w("DBug", "[FlacEncoder] " + message, throwable);
                }

                @Override
                public void error(String message) {
                    Log.e("DBug", "[FlacEncoder] " + message);
                }

                @Override
                public void error(String message, Throwable throwable) {
                    Log.e("DBug", "[FlacEncoder] " + message, throwable);
                }

                @Override
                public void error(Throwable throwable) {
                    Log.e("DBug", "[FlacEncoder]", throwable);
                }
            };
        }
        System.loadLibrary("HearBySee");
    }
    @Keep
    private native long nativeInit(int channels, int bitsPerSample, int sampleRate, int compressionLevel, Object encoderRef);
    /** Called by Native */
    @Keep
    private static void onEncodeData(Object encoderRef/*WeakReference<FlacEncoder>*/, ByteBuffer data) {
        // Resolves the WeakReference given to nativeInit; if the encoder was collected or has no
        // listener, the encoded data is dropped.
        FlacEncoder self = ((WeakReference<FlacEncoder>) encoderRef).get();
        if (self != null && self.listener != null) {
            self.listener.onEncodeData(data);
        }
    }
    @Keep
    private native boolean nativeProcess(long handle, ByteBuffer buffer, int nsamples);
    @Keep
    private native void nativeRelease(long handle);
    @Keep
    private native int nativeGetState(long handle);
    /**
     * Stores the format only; nothing native exists until prepare. inBuffer starts at 2048000
     * bytes, which holds 512000 samples as ints.
     */
    @Keep
    public FlacEncoder(int channelCount, int bitsPerSample, int sampleRate, int compressionLevel, EncodeDataListener listener) {
        this.channels = channelCount;
        this.bitsPerSample = bitsPerSample;
        this.bytesPerSample = bitsPerSample >> 3;
        this.sampleRate = sampleRate;
        this.compressionLevel = compressionLevel;
        this.listener = listener;
        inBuffer = ByteBuffer.allocateDirect(2048000);
        inBuffer.order(ByteOrder.nativeOrder());
    }
    /**
     * Returns false and logs an error when nativeInit yields 0, which leaves write a no-op.
     */
    @Keep
    public boolean prepare() {
        handle = nativeInit(channels, bitsPerSample, sampleRate, compressionLevel, new WeakReference<>(this));
        if (handle == 0) {
            logger.error("prepare failed");
            return false;
        }
        return true;
    }
    @Keep
    public void write(byte[] buffer, int offset, int length) {
        if (handle == 0) {
            return;
        }
        // size is the number of bytes per sample frame across all channels, and a trailing partial
        // frame is dropped with a warning. For stereo 16-bit, size is 4, so a 10-byte chunk is cut
        // to 8.
        int size = channels * bytesPerSample;
        if (length % size != 0) {
            logger.warn("Size not align: " + length);
            length = length / size * size;
        }
        // Also catches chunks shorter than one frame, which truncate to 0; nothing is sent.
        if (length <= 0) {
            logger.error("Error size: " + length);
            return;
        }
        // Each sample is widened to a 32-bit int for the native encoder
        int requiredCapacity=length / bytesPerSample * 4;
        // Grows only when the buffer is too small; for 16-bit input, 4000 bytes need 2000*4 = 8000
        // bytes.
        if (inBuffer.capacity() < requiredCapacity) {
            inBuffer = ByteBuffer.allocateDirect(requiredCapacity);
            inBuffer.order(ByteOrder.nativeOrder());
        }
        // clear resets the position to 0 so putInt writes from the start; the byte order set
        // earlier is kept.
        inBuffer.clear();
        if (1 == bytesPerSample) {
            // Each byte is widened as a signed Java byte, so 0xFF becomes -1.
            for (int i = offset; i < offset + length; i++) {
                inBuffer.putInt(buffer[i]);
            }
        } else if (2 == bytesPerSample) {
            for (int i = offset; i < offset + length; i += 2) {
                // Little-endian 16-bit, signed. For example, bytes FF FF give -1.
                int sample = (short) (buffer[i] & 0xFF | ((buffer[i+1] & 0xFF) << 8));
                inBuffer.putInt(sample);
            }
        } else {
            // Any width other than 1 or 2 bytes throws, and nothing from this chunk reaches the
            // native encoder.
            throw new RuntimeException("Unsupported format");
        }
        // Passes sample frames, not bytes: 8 bytes of stereo 16-bit give 2. A failure is logged
        // together with the native state code rather than thrown.
        if (!nativeProcess(handle, inBuffer, length / size)) {
            logger.error("Native Process error: " + nativeGetState(handle));
        }
    }
    /**
     * Implemented by callers to receive each ByteBuffer that native code passes to onEncodeData.
     */
    @Keep
    public interface EncodeDataListener {
        @Keep
        void onEncodeData(ByteBuffer output);
    }
    /**
     * Logs, frees the native encoder if one exists, and zeroes the handle; repeated calls skip the
     * native release.
     */
    @Keep
    public void release() {
        logger.info("release");
        if (handle != 0) {
            nativeRelease(handle);
        }
        handle = 0;
    }
}
