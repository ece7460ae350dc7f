/*
 * Encodes raw audio into AMR-WB with a platform MediaCodec set to 16 kHz mono at 19850 bit/s,
 * passing each encoded buffer to an OutputCallback. Callers queue input on their own thread, while
 * a reader thread started by start drains output until the shared running flag is cleared or an
 * end-of-stream buffer arrives. The expected order is construct, start, queueInput, optionally
 * signalEndOfStream, stop, then release. Every public method does nothing once codec is null.
 */
package com.melsalio.host.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class AmrWbEncoder {
    private final Logger logger = LoggerFactory.getLogger("AMRWBEncoder");

    /**
     * The reader thread reuses this for every dequeue, so it only describes the buffer currently
     * passed to the callback.
     */
    private final MediaCodec.BufferInfo bufferInfo;
    private MediaCodec codec;
    private final AtomicBoolean running;
    private OutputReadThread outputThread;
    private OutputCallback callback;

    public AmrWbEncoder(final OutputCallback callback) {
        running = new AtomicBoolean(false);
        bufferInfo = new MediaCodec.BufferInfo();
        // If creating the encoder throws, codec stays null and callback is never set, so start and
        // queueInput become no-ops.
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_WB);
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AMR_WB);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 16000);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 19850);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.callback = callback;
        } catch (IOException e) {
            logger.error("Create AMRWBEncoder", e);
        }
    }

    public synchronized void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }

    public synchronized void start() {
        // compareAndSet lets only one start per stop launch a reader thread.
        if (codec != null && running.compareAndSet(false, true)) {
            logger.info("Start Codec");
            codec.start();
            outputThread = new OutputReadThread();
            outputThread.start();
        }
    }

    public synchronized void stop() {
        // Clearing running first lets the reader loop exit within one 10 ms dequeue timeout, and
        // the join of up to one second runs before codec.stop.
        if (codec != null && running.compareAndSet(true, false)) {
            logger.info("Stop Codec");
            try {
                outputThread.join(1000);
            } catch (InterruptedException ignored) {
            }
            codec.stop();
        }
    }

    public synchronized void signalEndOfStream() {
        queueInput(null, 0, 0);
    }

    /**
     * Splits input across as many codec buffers as needed. For example, 1000 bytes with 640-byte
     * buffers are queued as 640 and then 360. Presentation time is always 0.
     */
    public synchronized void queueInput(byte[] buffer, int offset, int length) {
        if (codec == null || !running.get()) {
            return;
        }
        do {
            // Waits up to two seconds for an input buffer; on timeout, the remaining bytes are
            // dropped.
            int index = codec.dequeueInputBuffer(2000000L);
            if (index < 0) {
                break;
            }
            ByteBuffer inputBuffer = codec.getInputBuffer(index);
            if (inputBuffer == null) {
                // continue jumps to the while test, so a retry only happens while bytes remain.
                continue;
            }
            if (buffer == null) {
                inputBuffer.clear();
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                int size = Math.min(length, inputBuffer.capacity());
                inputBuffer.clear();
                inputBuffer.put(buffer, offset, size);
                offset += size;
                length -= size;
                codec.queueInputBuffer(index, 0, size, 0, 0);
            }
        } while (length > 0);
    }

    private class OutputReadThread extends Thread {
        private OutputReadThread() {
            super("OutputReadThread");
        }

        @Override
        public void run() {
            try {
                while (codec != null && running.get()) {
                    int result = codec.dequeueOutputBuffer(bufferInfo, 10_000);
                    if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == result) {
                        logger.info("Output format changed: " + codec.getOutputFormat());
                    } else if (result >= 0) {
                        // The callback must finish with the ByteBuffer before it returns, because
                        // the buffer is released to the codec right after.
                        callback.onOutputBuffer(codec.getOutputBuffer(result), bufferInfo);
                        codec.releaseOutputBuffer(result, false);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("AMRWBEncoder Thread", e);
            }
        }
    }

    public interface OutputCallback {
        void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);
    }
}
