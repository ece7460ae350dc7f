/*
 * Serves audio through a BatchInputStream from one of two feeds. While connected, it serves frames
 * dequeued from the DataThread; while disconnected with phone mic enabled, it serves bytes that
 * the built-in recorder pushes through write into a ring buffer. The constructor and both setters
 * keep the recorder registration in step with the connected and usePhoneMic flags.
 */
package com.melsalio.host.bluetooth;

import com.melsalio.host.audio.BatchInputStream;
import com.melsalio.host.audio.BuiltinAudioRecorder;
import com.melsalio.host.util.ByteRingBuffer;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

class RemoteAudioSource extends BatchInputStream {

    private final Logger logger = LoggerFactory.getLogger("RemoteRecorder");
    private final DataThread source;
    private final AtomicBoolean connected;
    private final AtomicBoolean usePhoneMic;
    private final ByteRingBuffer ringBuffer;

    RemoteAudioSource(DataThread source, boolean connected, boolean usePhoneMic) {
        logger.info("Create");
        this.source = source;
        this.connected = new AtomicBoolean(connected);
        this.usePhoneMic = new AtomicBoolean(usePhoneMic);
        // Holds phone-mic bytes between the recorder's writes and the reads.
        this.ringBuffer = new ByteRingBuffer(2097152);
        if (!connected && usePhoneMic)
            BuiltinAudioRecorder.getInstance().addConsumer(this);
    }

    @Override
    public void write(byte[] buffer, int offset, int size) {
        ringBuffer.write(buffer, offset, size);
    }

    /**
     * removeConsumer runs whenever the phone-mic condition is false, so a reconnect stops the
     * phone-mic feed.
     */
    public void setConnected(boolean connected) {
        logger.info("setConnected " + connected);
        this.connected.set(connected);
        if (!this.connected.get() && usePhoneMic.get())
            BuiltinAudioRecorder.getInstance().addConsumer(this);
        else
            BuiltinAudioRecorder.getInstance().removeConsumer(this);
    }

    /**
     * Holds the part of the last frame that did not fit the caller's array; it starts at readPos
     * in buffer and is leftover bytes long.
     */
    private int leftover = 0;
    private final byte[] buffer = new byte[2097152];
    private int readPos = 0;

    @Override
    public int read(byte[] data) {
        return read(data, 0, data.length);
    }

    /**
     * Returns 0 once closed and when no data is ready, never -1.
     */
    @Override
    public int read(byte[] data, int offset, int length) {
        if (!open.get())
            return 0;
        if (!connected.get()) {
            if (usePhoneMic.get()) {
                return ringBuffer.read(data, offset, length);
            } else {
                return 0;
            }
        }
        // Example: a 1024-byte read of a 1500-byte frame returns 1024 bytes and keeps 476. The
        // next 1024-byte read takes those 476 bytes, then 548 bytes from a new frame.
        if (leftover == 0) {
            SampleBuffer sample = source.dequeueFrame();
            if (sample != null) {
                int size = Math.min(length, sample.position);
                System.arraycopy(sample.data, 0, data, offset, size);
                if (sample.position > length) {
                    readPos = 0;
                    leftover = sample.position - length;
                    System.arraycopy(sample.data, length, buffer, 0, leftover);
                }
                source.recycleFrame(sample);
                return size;
            } else {
                return 0;
            }
        } else if (leftover >= length) {
            System.arraycopy(buffer, readPos, data, offset, length);
            readPos += length;
            leftover -= length;
            if (leftover == 0)
                readPos = 0;
            return length;
        } else {
            int remaining = length - leftover;
            int leftoverSize = leftover;
            System.arraycopy(buffer, readPos, data, offset, leftover);
            readPos = 0;
            leftover = 0;
            SampleBuffer sample = source.dequeueFrame();
            if (sample != null) {
                int size = Math.min(remaining, sample.position);
                System.arraycopy(sample.data, 0, data, offset + leftoverSize, size);
                if (sample.position > remaining) {
                    readPos = 0;
                    leftover = sample.position - remaining;
                    System.arraycopy(sample.data, remaining, buffer, 0, leftover);
                }
                source.recycleFrame(sample);
                return size + leftoverSize;
            } else {
                // When no next frame is ready, only the leftover bytes are returned.
                return leftoverSize;
            }
        }
    }

    /**
     * Uses the same registration rule as setConnected.
     */
    public void setUsePhoneMic(boolean usePhoneMic) {
        logger.info("setUsePhoneMIC " + usePhoneMic);
        this.usePhoneMic.set(usePhoneMic);
        if (!connected.get() && this.usePhoneMic.get())
            BuiltinAudioRecorder.getInstance().addConsumer(this);
        else
            BuiltinAudioRecorder.getInstance().removeConsumer(this);
    }
}
