/*
 * Decodes AMR wideband audio with an Android MediaCodec, fed and drained by two worker threads.
 * queueInput copies caller bytes into pooled chunks on a bounded queue. The input thread writes
 * each chunk into a codec input buffer, and the output thread takes decoded buffers and gives them
 * to the OutputListener. start() and stop() are synchronized and gated by the started flag, so
 * repeated calls are ignored, and stop() reconfigures the codec so it can be started again. The
 * codec reference, both flags and both queues are shared by the caller and the two threads.
 */
package com.melsalio.host.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public class AmrWbDecoder {

    private final Logger log = LoggerFactory.getLogger("AMRWBDecoder");

    /**
     * Null after a failed creation or after release(); every public method and both threads test
     * it before any codec call.
     */
    private MediaCodec codec;
    /**
     * Kept so stop() can reapply the same configuration.
     */
    private MediaFormat format;

    /**
     * True from a successful start() until the matching stop(); compareAndSet makes each of them
     * take effect once per cycle.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Set by stop() to break the input thread's 5 ms wait and make it send end of stream; start()
     * resets it.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Used for every dequeueOutputBuffer call, only by the output thread.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Bounded to 100 waiting chunks; queueInput drops a chunk rather than block when it is full.
     */
    private final LinkedBlockingDeque<InputChunk> inputQueue = new LinkedBlockingDeque<>(100);
    /**
     * Chunks already written to the codec, taken again by queueInput so a new one need not be
     * allocated each call.
     */
    private final ConcurrentLinkedQueue<InputChunk> freeChunks = new ConcurrentLinkedQueue<>();

    private OutputListener listener;
    private InputThread inputThread;
    private OutputThread outputThread;

    /**
     * Configures the decoder for 16000 Hz mono at a 19850 bit rate. An IOException on creation is
     * only logged, leaving codec null and listener unset, so start() and queueInput() then do
     * nothing.
     */
    public AmrWbDecoder(OutputListener listener) {
        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_WB);
            format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AMR_WB);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 16000);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 19850);

            codec.configure(format, null, null, 0);
            this.listener = listener;
        } catch (IOException e) {
            log.error(e);
        }
    }


    /**
     * Reusable holder for one piece of encoded input; only the first size bytes of data are valid.
     */
    private static class InputChunk {
        byte[] data;
        int size;

        InputChunk() {
            size = 0;
        }

        /**
         * Allocates only when data is too short: copying 61 bytes into a chunk with a 64-byte
         * array keeps that array and sets size to 61, while copying 80 bytes replaces it with an
         * 80-byte array.
         */
        void copyFrom(byte[] src, int offset, int count) {
            size = count;

            if ((data == null) || (data.length < count)) {
                data = new byte[count];
            }

            System.arraycopy(src, offset, data, 0, count);
        }
    }

    /**
     * Invoked on the output thread with position and limit framing the valid bytes; the buffer is
     * released to the codec right after the call, so its data must be used or copied before
     * returning.
     */
    public interface OutputListener {
        void onOutputBuffer(AmrWbDecoder decoder, ByteBuffer buffer, boolean lastBuffer);
    }

    /**
     * Once codec is null, start(), stop() and queueInput() have no further effect.
     */
    synchronized public void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }

    /**
     * Empties both queues and resets stopRequested, then starts the codec ahead of the threads so
     * their first dequeue calls find it running.
     */
    synchronized public void start() {
        if (codec != null && started.compareAndSet(false, true)) {
            log.info("Start Codec");
            inputQueue.clear();
            freeChunks.clear();
            stopRequested.set(false);
            codec.start();
            inputThread = new InputThread();
            inputThread.start();
            outputThread = new OutputThread();
            outputThread.start();
        }
    }

    synchronized public void stop() {
        // started is cleared and stopRequested set before joining, so both worker loops see it
        // and exit (the input thread's wait for a chunk checks stopRequested only).
        if (codec != null && started.compareAndSet(true, false)) {
            stopRequested.set(true);
            log.info("Stop Codec +++");
            try {
                // Each join waits at most one second, after which codec.stop() runs whether or not
                // the thread has finished.
                inputThread.join(1000);
            } catch (InterruptedException ignored) {
            }

            try {
                outputThread.join(1000);
            } catch (InterruptedException ignored) {
            }

            codec.stop();
            // stop() leaves the codec unconfigured; it is configured again so a later start() runs.
            codec.configure(format, null, null, 0);
            log.info("Stop Codec ---");
        }
    }

    /**
     * The bytes are copied, so the caller's array may be reused on return. Calls before start(),
     * after stop() began or after a failed constructor are logged and ignored.
     */
    public void queueInput(byte[] data, int offset, int size) {
        if (codec == null || !started.get() || stopRequested.get()) {
            log.warn("Error state");
            return;
        }

        InputChunk chunk = freeChunks.poll();
        if (chunk == null) {
            chunk = new InputChunk();
        }

        chunk.copyFrom(data, offset, size);
        // offer does not block; with 100 chunks already waiting, the new chunk is logged and lost,
        // never reaching freeChunks.
        if (!inputQueue.offer(chunk)) {
            log.error("Buffer overflow");
        }
    }

    /**
     * Writes queued chunks into codec input buffers, one chunk per buffer, until stop or release.
     */
    private class InputThread extends Thread {
        private InputThread() {
            super("InputWriteThread");
        }

        @Override
        public void run() {
            try {

                while (codec != null && started.get() && !stopRequested.get()) {
                    // Sleeps in 5 ms steps instead of blocking on the queue; leaves the wait only
                    // when a chunk arrives or stopRequested is set.
                    while (inputQueue.size() == 0) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException ignored) {
                        }

                        if (stopRequested.get()) {
                            break;
                        }
                    }

                    // stop() may have run during the wait, so the state is checked again.
                    if (codec == null || !started.get()) {
                        break;
                    }

                    InputChunk chunk = inputQueue.poll();
                    if (chunk == null) {
                        continue;
                    }

                    // Retry until the codec hands out an input buffer for this chunk
                    do {
                        // Waits up to 1,000,000 microseconds (one second) for an input buffer;
                        // when none is free the id is negative and the do loop tries again while
                        // started holds.
                        int inputBufferId = codec.dequeueInputBuffer(1000000);
                        if (inputBufferId >= 0) {
                            ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferId);
                            if (inputBuffer != null) {
                                // After a stop request the chunk is not written; an empty
                                // end-of-stream buffer is queued instead, and the codec flags its
                                // last output to match, which the output thread treats as
                                // lastBuffer.
                                if (stopRequested.get()) {
                                    ((Buffer) inputBuffer).clear();
                                    codec.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    break;
                                } else if (chunk.size <= inputBuffer.capacity()) {
                                    ((Buffer) inputBuffer).clear();
                                    inputBuffer.put(chunk.data, 0, chunk.size);
                                    // All chunks are queued with presentation time 0.
                                    codec.queueInputBuffer(inputBufferId, 0, chunk.size, 0, 0);
                                    break;
                                } else {
                                    log.error("Data len is more than " + inputBuffer.capacity());
                                    codec.queueInputBuffer(inputBufferId, 0, 0, 0, 0);
                                    break;
                                }
                            }
                        }
                    } while (codec != null && started.get());
                    // Reached once a buffer was queued or started turned false, so each polled
                    // chunk is pooled again.
                    freeChunks.add(chunk);
                }
            } catch (Exception e) {
                // An exception anywhere in the loop stops this thread after logging it.
                log.error(e);
            }
        }
    }

    /**
     * Takes decoded buffers and passes them to the listener until started turns false or end of
     * stream is reached.
     */
    private class OutputThread extends Thread {
        private OutputThread() {
            super("OutputReadThread");
        }

        @Override
        public void run() {
            try {
                while (codec != null && started.get()) {
                    // Times out after 10,000 microseconds (10 ms) so the loop rechecks started
                    // often; negative results other than a format change simply loop again.
                    int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 10000);
                    if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == outputBufferId) {
                        log.info("Output format changed: " + codec.getOutputFormat());
                        continue;
                    }

                    if (outputBufferId >= 0) {
                        boolean lastBuffer = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferId);
                        if (outputBuffer != null) {
                            ((Buffer) outputBuffer).position(bufferInfo.offset);
                            ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                            // position and limit come from bufferInfo, so for offset 0 and size
                            // 640 the listener sees position 0 and limit 640.
                            listener.onOutputBuffer(AmrWbDecoder.this, outputBuffer, lastBuffer);
                        }
                        // Released without rendering, even if getOutputBuffer returned null, so
                        // the codec always recovers the buffer.
                        codec.releaseOutputBuffer(outputBufferId, false);
                        // The end-of-stream buffer stops the thread only after the listener has
                        // received it.
                        if (lastBuffer) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
    }
}
