/*
 * Buffers PCM audio pushed in by write in a ring buffer and hands it out through the bulk read
 * calls, returning 0 once the stream has been closed.
 */
package com.melsalio.host.audio;

import com.melsalio.host.util.ByteRingBuffer;

/**
 * 环形缓冲InputStream
 */
public class AudioBufferInputStream extends BatchInputStream {

    private final ByteRingBuffer buffer;

    public AudioBufferInputStream(int sampleRate, int channels) {
        // Sized to one second of 16-bit samples: at 16000 Hz mono that is 16000 * 2 * 1 = 32000
        // bytes.
        int capacity = sampleRate * 2 * channels;
        buffer = new ByteRingBuffer(capacity);
        open.set(true);
    }

    @Override
    public void write(byte[] data, int offset, int count) {
        buffer.write(data, offset, count);
    }

    @Override
    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int size) {
        if (open.get()) {
            return this.buffer.read(buffer, offset, size);
        }
        return 0;
    }
}
