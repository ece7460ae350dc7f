package com.melsalio.hearbysee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/** The native library HearBySee through its Java wrappers. */
@RunWith(RobolectricTestRunner.class)
public class HearBySeeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** One second of a 16-bit little-endian mono tone. */
    private static byte[] tone(int rate, double hz) {
        // Two bytes for each sample; 48000 Hz gives 96000 bytes.
        byte[] pcm = new byte[rate * 2];
        for (int i = 0; i < rate; i++) {
            // An amplitude of 12000 stays under 32767, so nothing clips.
            int v = (int) (12000 * Math.sin(2 * Math.PI * hz * i / rate));
            // Little-endian: the low byte goes first.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /** Rising zero crossings in the first samples of the PCM. */
    private static int risingCrossings(byte[] pcm, int samples) {
        int count = 0;
        short last = 0;
        for (int i = 0; i < samples; i++) {
            // The low byte is masked against sign extension; the high byte carries the sign.
            short v = (short) (pcm[2 * i] & 0xFF | pcm[2 * i + 1] << 8);
            // One rising crossing per period, so one second of tone gives its frequency in Hz.
            if (last < 0 && v >= 0) {
                count++;
            }
            last = v;
        }
        return count;
    }

    private static void append(ByteArrayOutputStream to, ByteBuffer buffer) {
        byte[] b = new byte[buffer.remaining()];
        buffer.get(b);
        to.write(b, 0, b.length);
    }

    @Test
    public void resamplingTo16kKeepsFrequencyAndLength() {
        // 48 kHz streamed in 10 ms pieces, then flushed; 8 kHz in one shot.
        AudioResample resampler = new AudioResample(48000, 16000, 1);
        byte[] in = tone(48000, 1000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 960 bytes is 480 samples, or 10 ms at 48 kHz. That is 160 samples at 16 kHz, well under
        // the 480 the output can hold.
        byte[] piece = new byte[960];
        for (int off = 0; off < in.length; off += 960) {
            int n = resampler.process(Arrays.copyOfRange(in, off, off + 960), 480, piece, 480);
            // n counts samples, so n * 2 bytes are written.
            out.write(piece, 0, n * 2);
        }
        // Without flush the samples still held inside the resampler are lost and the output comes
        // out short.
        out.write(piece, 0, resampler.flush(piece, 480) * 2);
        resampler.release();
        // ±2 samples allows for resampler delay.
        assertEquals(16000, out.size() / 2, 2);
        assertEquals(1000, risingCrossings(out.toByteArray(), 16000), 1);

        byte[] to = new byte[40000];
        // 8000 samples in; the 40000-byte buffer holds the 20000 samples allowed.
        int n = AudioResample.oneshot(8000, 16000, 1, tone(8000, 1000), 8000, to, 20000);
        assertEquals(16000, n, 2);
        assertEquals(1000, risingCrossings(to, 16000), 1);
    }

    @Test
    public void flacEncodedPcmDecodesToTheSameSamples() {
        byte[] pcm = tone(16000, 440);
        ByteArrayOutputStream flac = new ByteArrayOutputStream();
        FlacEncoder encoder = new FlacEncoder(1, 16, 16000, 5, data -> append(flac, data));
        assertTrue(encoder.prepare());
        // 2000-byte pieces, each from its offset in the whole (no piece repeats the first).
        for (int off = 0; off < pcm.length; off += 2000) {
            encoder.write(pcm, off, 2000);
        }
        encoder.release();

        // Fed in pieces that split frames, as packets arrive from an accessory.
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        FlacDecoder decoder = new FlacDecoder(data -> append(decoded, data));
        assertTrue(decoder.prepare());
        byte[] stream = flac.toByteArray();
        // 700-byte pieces do not line up with frames, so the decoder must join split frames.
        for (int off = 0; off < stream.length; off += 700) {
            decoder.write(stream, off, Math.min(700, stream.length - off));
        }
        decoder.release();
        // Byte for byte, as FLAC is lossless.
        assertArrayEquals(pcm, decoded.toByteArray());
    }

    @Test
    public void audioProcessingFindsVoiceInSpeechAndNoneInSilence() throws Exception {
        File wav = tmp.newFile("speech.wav");
        Process flite = new ProcessBuilder("flite", "-voice", "slt", "-t", "good morning everyone", "-o", wav.getPath())
                .inheritIO().start();
        assertEquals(0, flite.waitFor());
        // flite's slt speaks 16 kHz mono 16-bit PCM after a 44-byte header.
        byte[] wavBytes = Files.readAllBytes(wav.toPath());
        byte[] speech = Arrays.copyOfRange(wavBytes, 44, wavBytes.length);
        // {voiced 100 ms chunks, lowest level}: 127 is silence, lower is louder.
        assertArrayEquals(new int[] {0, 127}, voiceAndLevel(new byte[32000]));
        int[] found = voiceAndLevel(speech);
        assertTrue(found[0] > 0);
        assertTrue(found[1] < 40);
    }

    /** Feeds 100 ms chunks as BuiltinAudioRecorder does: the voiced chunks and the lowest RMS level. */
    private static int[] voiceAndLevel(byte[] pcm) {
        AudioProcessing processing = new AudioProcessing(16_000, 1, 1, true, true, true, 0, true, false);
        AudioProcessing.ProcessingInfo info = new AudioProcessing.ProcessingInfo(0, false);
        int[] found = {0, 127};
        // 3200 bytes is 1600 samples, 100 ms at 16 kHz. A trailing partial chunk is skipped.
        for (int off = 0; off + 3200 <= pcm.length; off += 3200) {
            // Output keeps the input length.
            assertEquals(3200, processing.process(pcm, off, 3200, info).limit());
            found[0] += info.vadActive ? 1 : 0;
            found[1] = Math.min(found[1], info.rms);
        }
        processing.release();
        return found;
    }
}
