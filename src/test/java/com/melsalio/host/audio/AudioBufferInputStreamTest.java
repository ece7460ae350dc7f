package com.melsalio.host.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The phone-mic stream: PCM written by the recorder thread, read by the speech feeder. */
public class AudioBufferInputStreamTest {

    /**
     * Byte i is (i × 7 + seed) truncated to a byte, so buffers with different seeds differ.
     */
    private static byte[] pattern(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 7 + seed);
        }
        return data;
    }

    @Test
    public void readsBytesInWriteOrderAcrossTheRingEnd() {
        // With (16000, 1) the ring holds 32000 bytes, one second of 16-bit mono at 16 kHz.
        AudioBufferInputStream stream = new AudioBufferInputStream(16000, 1);
        byte[] first = pattern(30000, 1);
        stream.write(first, 0, first.length);
        byte[] got = new byte[30000];
        assertEquals(20000, stream.read(got, 0, 20000));
        assertEquals(10000, stream.read(got, 20000, 10000));
        assertArrayEquals(first, got);

        // The next write wraps past the end of the 32000-byte ring.
        byte[] second = pattern(5000, 3);
        // After 30000 bytes have been written and read, 2000 bytes fit before the ring's end and
        // 3000 wrap to its start.
        stream.write(second, 0, second.length);
        byte[] got2 = new byte[8000];
        // Returns only what is buffered, 5000 of the 8000 asked, without blocking.
        assertEquals(5000, stream.read(got2));
        assertArrayEquals(second, Arrays.copyOf(got2, 5000));
    }

    @Test
    public void fullBufferKeepsTheOldestSecondAndDropsTheRest() {
        AudioBufferInputStream stream = new AudioBufferInputStream(16000, 1);
        byte[] data = pattern(40000, 5);
        // 40000 bytes into 32000: the first 32000 are kept and the last 8000 are dropped.
        stream.write(data, 0, data.length);
        byte[] got = new byte[40000];
        assertEquals(32000, stream.read(got));
        assertArrayEquals(Arrays.copyOf(data, 32000), Arrays.copyOf(got, 32000));
        assertEquals(0, stream.read(got));
    }

    @Test
    public void emptyOrClosedStreamReadsZeroNeverEndOfStream() {
        AudioBufferInputStream stream = new AudioBufferInputStream(16000, 1);
        byte[] buf = new byte[640];
        // An empty stream reads 0, never -1.
        assertEquals(0, stream.read(buf));
        stream.write(pattern(640, 0), 0, 640);
        stream.close();
        // After close, the 640 buffered bytes are no longer returned.
        assertEquals(0, stream.read(buf, 0, buf.length));
        try {
            stream.read();
            throw new AssertionError("single-byte read must throw");
        } catch (RuntimeException expected) {
            assertEquals("Only support batch read", expected.getMessage());
        }
    }
}
