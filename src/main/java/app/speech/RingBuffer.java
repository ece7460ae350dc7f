/*
 * Fixed-capacity circular byte queue: write appends at writePos, peek copies from readPos without
 * consuming, and skip advances readPos, with read doing peek then skip. Every method is
 * synchronized on the instance, so a producer and a consumer thread can share one buffer.
 */
package app.speech;

public class RingBuffer {
    private final int capacity;

    private final byte[] buffer;
    private int readPos;
    private int writePos;
    /**
     * Needed because readPos equals writePos both when empty and when full; write sets it and skip
     * clears it.
     */
    private boolean full;

    public RingBuffer(int capacity) {
        this.capacity = capacity;

        buffer = new byte[capacity];
        readPos = 0;
        writePos = 0;
        full = false;
    }

    public synchronized void reset() {
        readPos = 0;
        writePos = 0;
        full = false;
    }

    public synchronized int skip(int count) {
        int available = Math.min(count, available());
        if (0 >= available) {
            return 0;
        }

        readPos += available;
        if (readPos >= capacity) {
            readPos -= capacity;
        }
        full = false;

        return available;
    }

    public synchronized int freeSpace() {
        return capacity - available();
    }

    public synchronized int available() {
        if (full) {
            return capacity;
        }

        final int len = writePos - readPos;
        // With capacity 8, readPos 6 and writePos 2, len is -4, so 4 bytes are readable.
        return 0 > len ? len + capacity : len;
    }

    public synchronized int read(byte[] data, int offset, int length) {
        return skip(peek(data, offset, length));
    }

    /**
     * Copies up to length readable bytes without consuming them and returns how many were copied.
     */
    public synchronized int peek(byte[] data, int offset, int length) {
        int available = Math.min(length, available());
        if (0 >= available) {
            return 0;
        }

        // The copy wraps past the end: with capacity 8, readPos 6 and 4 bytes wanted, bytes 6 and
        // 7 come first, then bytes 0 and 1.
        if (readPos + available > capacity) {
            int end = capacity - readPos;
            System.arraycopy(buffer, readPos, data, offset, end);
            System.arraycopy(buffer, 0, data, offset + end, available - end);
        } else {
            System.arraycopy(buffer, readPos, data, offset, available);
        }

        return available;
    }

    /**
     * Writes only what fits and returns that count, so the caller must retry or drop the rest;
     * unread bytes are never overwritten.
     */
    public synchronized int write(byte[] data, int offset, int length) {
        int free = Math.min(length, freeSpace());
        if (0 >= free) {
            return 0;
        }

        if (writePos + free > capacity) {
            int end = capacity - writePos;
            System.arraycopy(data, offset, buffer, writePos, end);
            System.arraycopy(data, offset + end, buffer, 0, free - end);
        } else {
            System.arraycopy(data, offset, buffer, writePos, free);
        }

        writePos += free;
        if (writePos >= capacity) {
            writePos -= capacity;
        }
        // writePos can only reach readPos here when the buffer has filled exactly, because free
        // never exceeds the space left.
        full = (writePos == readPos);

        return free;
    }
}
