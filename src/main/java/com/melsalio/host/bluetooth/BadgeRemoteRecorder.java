/*
 * Supplies recorded audio to readers as a byte stream from one of two sources. While the badge is
 * connected, read() takes processed frames from the data thread and keeps any tail that does not
 * fit the caller's buffer for the next read. While it is not connected and the phone mic is
 * enabled, the object registers with the built-in recorder, which pushes audio through write()
 * into a ring buffer that read() drains. setConnected() and setUsePhoneMic() add or remove that
 * registration whenever either flag changes.
 */
package com.melsalio.host.bluetooth;

import com.melsalio.host.audio.BatchInputStream;
import com.melsalio.host.audio.BuiltinAudioRecorder;
import com.melsalio.host.util.ByteRingBuffer;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

class BadgeRemoteRecorder extends BatchInputStream {
    /**
     * Holds the unread tail of the last frame; readPos is its start and pendingBytes its length.
     */
    private final byte[] buffer = new byte[1024 * 1024 * 2];
    private final ByteRingBuffer ringBuffer;
    private final Logger logger = LoggerFactory.getLogger("BadgeRemoteRecorder");

    private final BadgeDataThread dataThread;
    private final AtomicBoolean connected;
    private final AtomicBoolean usePhoneMic;

    private int readPos;
    private int pendingBytes;

    BadgeRemoteRecorder(BadgeDataThread dataThread, boolean connected, boolean usePhoneMic) {
        logger.info("Create");

        this.readPos = 0;
        this.pendingBytes = 0;
        this.dataThread = dataThread;

        this.connected = new AtomicBoolean(connected);
        this.usePhoneMic = new AtomicBoolean(usePhoneMic);
        ringBuffer = new ByteRingBuffer(1024 * 1024 * 2);

        // Registers for phone audio right away when it starts disconnected with the mic enabled.
        if (!connected && usePhoneMic) {
            BuiltinAudioRecorder.getInstance().addConsumer(this);
        }
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        // Called by the built-in recorder; data that does not fit the 2 MB ring buffer is not
        // stored.
        ringBuffer.write(data, offset, length);
    }

    public void setConnected(boolean connected) {
        logger.info("setConnected " + connected);
        this.connected.set(connected);

        if (!this.connected.get() && usePhoneMic.get()) {
            BuiltinAudioRecorder.getInstance().addConsumer(this);
        } else {
            BuiltinAudioRecorder.getInstance().removeConsumer(this);
        }
    }

    @Override
    public int read(byte[] buf) {
        return read(buf, 0, buf.length);
    }

    /**
     * Returns 0 when the stream is closed, when no data is ready, or when disconnected without the
     * phone mic; it never blocks.
     */
    @Override
    public int read(byte[] buf, int offset, int length) {
        if (!open.get()) {
            return 0;
        }

        if (!connected.get()) {
            /*  Use local data  */
            if (usePhoneMic.get()) {
                return ringBuffer.read(buf, offset, length);
            }
        } else {
			/*  Use remote service  */
            if (pendingBytes == 0) {
                /*  No pending data */
                SampleBuffer frame = dataThread.pollFrame();
                if (null == frame) {
                    /*  No data ready   */
                    return 0;
                } else {
                    // A 640-byte frame read with length 512 returns 512 bytes and keeps the other
                    // 128 as pending.
                    int bytes = Math.min(length, frame.position);
                    System.arraycopy(frame.data, 0, buf, offset, bytes);

                    if (frame.position > length) {
                        readPos = 0;
                        pendingBytes = frame.position - length;
                        System.arraycopy(frame.data, length, buffer, 0, pendingBytes);
                    }

                    // The frame's bytes are already copied out, so it goes back to the pool at
                    // once.
                    dataThread.recycleFrame(frame);

                    return bytes;
                }
            } else if (pendingBytes >= length) {
                System.arraycopy(buffer, readPos, buf, offset, length);
                readPos += length;
                pendingBytes -= length;
                if (pendingBytes == 0) {
                    readPos = 0;
                }
                return length;
            } else if (pendingBytes < length) {
                /*  Partial data available  */
                int need = length - pendingBytes;

                System.arraycopy(buffer, readPos, buf, offset, pendingBytes);

                readPos = 0;

                int ret = pendingBytes;
                pendingBytes = 0;

                /*  Fill the tail   */
                SampleBuffer frame = dataThread.pollFrame();
                if (null == frame) {
                    /*  No more data    */
                    return ret;
                } else {
                    int required = Math.min(need, frame.position);
                    System.arraycopy(frame.data, 0, buf, offset + ret, required);

                    if (frame.position > need) {
                        readPos = 0;
                        pendingBytes = frame.position - need;
                        System.arraycopy(frame.data, need, buffer, 0, pendingBytes);
                    }

                    dataThread.recycleFrame(frame);

                    return ret + required;
                }
            }
        }

        return 0;
    }

    /**
     * Takes effect on the phone-mic registration at once, and only while the badge is not
     * connected.
     */
    public void setUsePhoneMic(boolean usePhoneMic) {
        logger.info("setUsePhoneMIC " + usePhoneMic);
        this.usePhoneMic.set(usePhoneMic);
        if (!connected.get() && this.usePhoneMic.get()) {
            BuiltinAudioRecorder.getInstance().addConsumer(this);
        } else {
            BuiltinAudioRecorder.getInstance().removeConsumer(this);
        }
    }
}
