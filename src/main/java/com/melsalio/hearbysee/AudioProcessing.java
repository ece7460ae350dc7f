/*
 * Wraps a native audio processing handle that takes raw byte chunks, processes them frame by frame
 * according to flags such as AEC, AGC, NS and VAD, and returns the result in a reused direct
 * ByteBuffer. Input that does not fill whole frames is kept in pendingInput and joined with the
 * next call, so callers may pass chunks of any size. The static initializer picks a logger by
 * reflection, falling back to Android Log, and loads the native library before any instance
 * exists. After release, handle is 0, process returns null and getRMS returns 127.
 */
package com.melsalio.hearbysee;

import android.util.Log;

import androidx.annotation.Keep;

import com.melsalio.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

public class AudioProcessing {
    /**
     * Input bytes per frame, computed as sampleRate*channelCount/50 regardless of frameDurationMs;
     * for 16000 Hz mono it is 320.
     */
    public final int frameSize;
    /**
     * Output bytes per processed frame, computed as sampleRate*frameDurationMs/50; for 16000 Hz
     * and 10 ms it is 3200.
     */
    public final int outputFrameSize;
    /**
     * Filled by nativeProcess: index 0 receives the RMS and index 1 the VAD state.
     */
    public int[] stateInfo;
    public long handle;
    public ByteBuffer outBuffer;
    /**
     * Holds input bytes that did not make a whole frame, or that the native side did not consume,
     * until the next process call.
     */
    public ByteArrayOutputStream pendingInput;
    @Keep
    private static Logger logger;
    static {
        // Uses LoggerFactory.getLogger when that class and method exist. Any of the caught
        // reflection failures falls back to an anonymous Logger that writes to Android Log under
        // the tag DBug with an [AudioProcessing] prefix.
        try {
            logger = (Logger) Class.forName("com.melsalio.logger.LoggerFactory").getDeclaredMethod("getLogger", String.class).invoke(null, "AudioProcessing");
        } catch (NoSuchMethodException | InvocationTargetException | ClassNotFoundException | IllegalAccessException e) {
            logger = new Logger() {
                @Override
                public void trace(String message) {
                    Log.v("DBug", "[AudioProcessing] " + message);
                }

                @Override
                public void trace(String message, Throwable throwable) {
                    Log.v("DBug", "[AudioProcessing] " + message, throwable);
                }

                @Override
                public void debug(String message) {
                    Log.d("DBug", "[AudioProcessing] " + message);
                }

                @Override
                public void debug(String message, Throwable throwable) {
                    Log.d("DBug", "[AudioProcessing] " + message, throwable);
                }

                @Override
                public void info(String message) {
                    Log.i("DBug", "[AudioProcessing] " + message);
                }

                @Override
                public void info(String message, Throwable throwable) {
                    Log.i("DBug", "[AudioProcessing] " + message, throwable);
                }

                @Override
                public void warn(String message) {
                    Log.w("DBug", "[AudioProcessing] " + message);
                }

                @Override
                public void warn(String message, Throwable throwable) {
                    Log.w("DBug", "[AudioProcessing] " + message, throwable);
                }

                @Override
                public void error(String message) {
                    Log.e("DBug", "[AudioProcessing] " + message);
                }

                @Override
                public void error(String message, Throwable throwable) {
                    Log.e("DBug", "[AudioProcessing] " + message, throwable);
                }

                @Override
                public void error(Throwable throwable) {
                    Log.e("DBug", "[AudioProcessing]", throwable);
                }
            };
        }
        // Runs after the logger is set, so the native methods are bound once the class has loaded;
        // a missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("HearBySee");
    }
    @Keep
    public AudioProcessing(int sampleRate, int channelCount, int frameDurationMs) {
        // Defaults to AEC on, AGC on, NS off, VAD on and JSP off, passed through the
        // eight-argument constructor.
        this(sampleRate, channelCount, frameDurationMs, true, true, false, true, false);
    }
    @Keep
    public AudioProcessing(int sampleRate, int channelCount, int frameDurationMs, boolean enableAEC, boolean enableAGC, boolean enableNS,
                           int nsLevel, boolean enableVAD, int vadMode, int vadIntermediateFrame, boolean enableJSP, boolean enableNNS, float minSNR, float eogThreshold) {
        frameSize = sampleRate * channelCount / 50;
        // nsfBytePerFrame*2/100 equals nsfBytePerFrame/50 under integer division, so the initial
        // outBuffer holds exactly one output frame. For example, 16000 Hz and 10 ms give 160000,
        // then 3200 for both.
        int nsfBytePerFrame = sampleRate * frameDurationMs;
        outputFrameSize = nsfBytePerFrame / 50;
        stateInfo = new int[2];
        // enableCompatibleWebRTC is always passed as true. A zero handle makes process return null
        // and getRMS return 127.
        handle = nativeInit(sampleRate, channelCount, frameDurationMs, true, enableAEC, enableAGC, enableNS, nsLevel, enableVAD, vadMode, vadIntermediateFrame, enableJSP, enableNNS, minSNR, eogThreshold);
        // Starts with 2 MiB of capacity; ByteArrayOutputStream still grows past that if needed.
        pendingInput = new ByteArrayOutputStream(2097152);
        outBuffer = ByteBuffer.allocateDirect(nsfBytePerFrame * 2 / 100);
    }
    @Keep
    public AudioProcessing(int sampleRate, int channelCount, int frameDurationMs, boolean enableAEC, boolean enableAGC, boolean enableNS, int nsLevel,
                           boolean enableVAD, boolean enableJSP) {
        // Fills in vadMode 3 and 9 intermediate frames, turns NNS off, and sets minSNR and
        // eogThreshold to 0.
        this(sampleRate, channelCount, frameDurationMs, enableAEC, enableAGC, enableNS, nsLevel, enableVAD, 3, 9, enableJSP, false, 0, 0);
    }
    @Keep
    public AudioProcessing(int sampleRate, int channelCount, int frameDurationMs, boolean enableAEC, boolean enableAGC, boolean enableNS,
                           boolean enableVAD, int vadMode, int vadIntermediateFrame, boolean enableJSP, boolean enableNNS, float minSNR, float eogThreshold) {
        // Fixes nsLevel at 1 and passes every other argument through unchanged.
        this(sampleRate, channelCount, frameDurationMs, enableAEC, enableAGC, enableNS, 1, enableVAD, vadMode, vadIntermediateFrame, enableJSP, enableNNS, minSNR, eogThreshold);
    }
    @Keep
    public AudioProcessing(int sampleRate, int channelCount, int frameDurationMs, boolean enableAEC, boolean enableAGC, boolean enableNS,
                           boolean enableVAD, boolean enableJSP) {
        // Passes nsLevel 1, vadMode 3 and 9 intermediate frames.
        this(sampleRate, channelCount, frameDurationMs, enableAEC, enableAGC, enableNS, 1, enableVAD, 3, 9, enableJSP, false, 0, 0);
    }
    @Keep
    private native long nativeInit(int sampleRate, int channelCount, int frameDuration, boolean enableCompatibleWebRTC, boolean enableAEC, boolean enableAGC,
                                   boolean enableNS, int nsLevel, boolean enableVAD, int vadMode, int vadIntermediateFrame, boolean enableJSP, boolean enableNNS, float minSNR, float eogThreshold);
    @Keep
    // Returns the number of frames written to output; stateInfo receives the RMS and the VAD state
    private native int nativeProcess(long handle, byte[] data, int offset/*in bytes*/, int length/*in bytes*/, ByteBuffer output, int[] stateInfo);
    @Keep
    private native void nativeRelease(long handle);
    @Keep
    private native int nativeGetRMS(long handle);
    /**
     * Returns 127 when the handle is 0, whether from release or a failed init; otherwise the
     * native side supplies the value.
     */
    @Keep
    public int getRMS() {
        if (handle != 0) {
            return nativeGetRMS(handle);
        }
        return 127;
    }
    /**
     * Same as the four-argument process, without reporting RMS or VAD state.
     */
    @Keep
    public ByteBuffer process(byte[] data, int offset, int length) {
        return process(data, offset, length, null);
    }
    /**
     * Returns outBuffer with position 0 and its limit at the bytes produced, or null when there is
     * no whole frame, nothing was produced, or the handle is 0. The same buffer is reused and
     * overwritten by the next call.
     */
    @Keep
    public ByteBuffer process(byte[] data, int offset, int length, ProcessingInfo info) {
        if (handle == 0) {
            return null;
        }
        // Buffering applies when leftovers exist or the chunk is not frame-aligned. With frameSize
        // 320, a 500-byte chunk processes one frame and keeps 180 bytes. A following 300-byte
        // chunk joins them into 480, which gives one frame with 160 bytes kept.
        if ((pendingInput.size() > 0) || (length % frameSize) != 0) {
            pendingInput.write(data, offset, length);
            data = pendingInput.toByteArray();
            offset = 0;
            length = pendingInput.size();
        }
        int frameCount = length / frameSize, inputSize = frameCount * frameSize;
        int outputBytesSize = frameCount * outputFrameSize;
        // Grows outBuffer to fit frameCount output frames; it never shrinks.
        if (outBuffer.capacity() < outputBytesSize) {
            outBuffer = ByteBuffer.allocateDirect(outputBytesSize);
        }
        // A chunk shorter than one frame skips this block, so it stays in pendingInput, because
        // reset is not reached.
        if (inputSize > 0) {
            int processedFrames = nativeProcess(handle, data, offset, inputSize, outBuffer, stateInfo);
            // Clears pending input before the tail is written back. When the input came from
            // pendingInput, data is the copy made by toByteArray, so the tail bytes survive the
            // reset.
            pendingInput.reset();
            if (info != null) {
                info.rms = stateInfo[0];
                info.vadActive = stateInfo[1] > 0;
            }
            if (processedFrames > 0) {
                // Only the frames the native side reports as processed are consumed; the remaining
                // bytes, including any partial frame, are kept for the next call.
                if (processedFrames * frameSize < length) {
                    pendingInput.write(data, processedFrames * frameSize, length - processedFrames * frameSize);
                }
                // Position and limit mark exactly the produced bytes for the caller to read.
                outBuffer.position(0);
                outBuffer.limit(processedFrames * outputFrameSize);
                return outBuffer;
            }
        }
        return null;
    }
    @Keep
    public void release() {
        if (handle != 0) {
            nativeRelease(handle);
        }
        handle = 0;
    }
    @Keep
    public static class ProcessingInfo {
        @Keep
        public int rms;
        @Keep
        public boolean vadActive;
        @Keep
        public ProcessingInfo(int rms, boolean vadActive) {
            this.rms = rms;
            this.vadActive = vadActive;
        }
    }
}
