package com.melsalio.host.util;

import app.speech.RingBuffer;

/**
 * The byte FIFO of the Bluetooth and microphone streams: {@link RingBuffer} with single-byte reads and
 * clearing. One thread writes while another reads.
 */
public class ByteRingBuffer extends RingBuffer {
    /**
     * Scratch for read; the synchronized methods keep two readers from overwriting it between fill
     * and return.
     */
    private final byte[] one = new byte[1];

    public ByteRingBuffer(int capacity) {
        super(capacity);
    }

    /**
     * Returns the next byte (0-255), or -1 when the buffer is empty.
     */
    public synchronized int read() {
        // The mask keeps bytes 0x80-0xFF positive, so they never look like -1.
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    public synchronized void clear() {
        reset();
    }
}
