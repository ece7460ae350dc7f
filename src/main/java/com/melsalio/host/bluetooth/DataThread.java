/*
 * Runs a background loop that pulls framed audio from a Bluetooth SPP client and turns it into PCM
 * frames, resampling to 16 kHz where the type calls for it. Bytes from the link arrive through
 * write() into a ring buffer. run() waits for a connection, then repeatedly calls readFrame(),
 * which sends a request, parses one framed packet and then resamples it, passes it through, or
 * feeds a FLAC or AMR decoder whose output returns through onDecodeData(). Finished audio goes
 * into a bounded ready queue that consumers drain with dequeueFrame() and hand back through
 * recycleFrame(). Read and sequence errors feed a streak counter that switches the client between
 * low and normal rate.
 */
package com.melsalio.host.bluetooth;

import android.text.TextUtils;

import com.melsalio.hearbysee.AudioResample;
import com.melsalio.hearbysee.FlacDecoder;
import com.melsalio.host.SettingsStore;
import com.melsalio.host.UiManager;
import com.melsalio.host.codec.AmrNbDecoder;
import com.melsalio.host.codec.AmrWbDecoder;
import com.melsalio.host.util.ByteRingBuffer;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class DataThread extends Thread implements FlacDecoder.DecodeDataListener, AmrNbDecoder.OutputListener, AmrWbDecoder.OutputListener {

    private final Logger log = LoggerFactory.getLogger("DataThread");
    private final BluetoothSppClient2 service;
    private FlacDecoder decoder;
    private AmrNbDecoder amrNbDecoder;
    private AmrWbDecoder amrWbDecoder;
    private AudioResample resampler;

    /**
     * Count of consecutive read or sequence errors; a frame with the expected index resets it to
     * 0, and at 3 or more the run loop may switch the client to low rate.
     */
    private final AtomicInteger errorStreak = new AtomicInteger(0);
    private final AtomicBoolean degraded = new AtomicBoolean(false);
    /**
     * Scratch buffer of 1 MiB reused for every header field and payload chunk; larger payloads are
     * read through it in several chunks.
     */
    private final byte[] readBuffer = new byte[1024 * 1024];
    /**
     * Decoded frames waiting for the consumer, oldest first, capped at 20; this list's monitor
     * also guards freeFrames.
     */
    private final List<SampleBuffer> readyFrames = new ArrayList<>(20);
    /**
     * Pool of returned SampleBuffers that the enqueue methods reuse instead of allocating a new
     * one per frame.
     */
    private final List<SampleBuffer> freeFrames = new ArrayList<>(20);
    /**
     * Starts true, so the APM command goes out after the first frame read that does not fail.
     */
    private final AtomicBoolean apmPending = new AtomicBoolean(true);
    private FileOutputStream pcmDump;
    private FileOutputStream pcmDumpBackup;
    /**
     * Type id of the current decoder setup. 0 means none yet, and readFrame accepts only ids 1 to
     * 31, so the first data frame of a handled decoded type always triggers switchDecoder.
     */
    private int dataType;
    /**
     * Together with rateWindowStart, this counts bytes for the bitrate log in write().
     */
    private long byteCount;
    private long rateWindowStart;
    /**
     * Filled by write() and drained by readFrame() and readFully(). run() clears it after failures
     * so that stale bytes are dropped.
     */
    private ByteRingBuffer ringBuffer = new ByteRingBuffer(16 * 1024);
    private final AtomicBoolean stopRequested;
    private int frameIndex;
    private String apmInfo;
    /**
     * Timeouts since the last other failure or restart; see run().
     */
    private int readFailCount;

    DataThread(BluetoothSppClient2 client) {
        log.info("Create DataThread");
        this.dataType = 0;
        this.byteCount = 0;
        this.rateWindowStart = System.currentTimeMillis();
        this.service = client;
        this.stopRequested = new AtomicBoolean(false);
        this.frameIndex = 0;
        this.apmInfo = null;
    }

    private void closeDumpStreams() {
        if (pcmDump != null) {
            try {
                pcmDump.close();
            } catch (IOException e) {
                log.error(e);
            }
            pcmDump = null;
        }
        if (pcmDumpBackup != null) {
            try {
                pcmDumpBackup.close();
            } catch (IOException e) {
                log.error(e);
            }
            pcmDumpBackup = null;
        }
    }

    /**
     * Blocks until exactly length bytes are copied from the ring buffer into buffer at offset,
     * then returns length. Returns 0 without reading when length is not positive or buffer is
     * null. The budget of 1000 one-millisecond sleeps is shared by the whole call rather than
     * reset per chunk, so about a second of total stall throws TimeoutException with the message
     * readFrame maps to -2. A negative read throws EOFException.
     */
    private int readFully(byte[] buffer, int offset, int length) throws EOFException, TimeoutException {
        int totalRead = 0;
        if (length <= 0 || buffer == null) {
            return totalRead;
        }
        int remaining = length;
        int timeout = 1000;
        while (remaining > 0) {
            while (ringBuffer.available() == 0) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ignored) {
                }
                timeout--;
                if (timeout <= 0) {
                    log.warn("Read timeout " + totalRead + "/" + length);
                    throw new TimeoutException("No data ready");
                }
            }
            int read = ringBuffer.read(buffer, offset + totalRead, remaining);
            if (read < 0) {
                log.warn("EOF");
                throw new EOFException("Unexpected EOF");
            }
            totalRead += read;
            remaining = length - totalRead;
        }
        return totalRead;
    }

    /**
     * Requests one frame and parses it as a type byte, a 4-byte header, a 4-byte big-endian total
     * size, a 2-byte index, the payload and a 4-byte footer. Returns the payload size on success,
     * 0 for an empty frame, -1 when disconnected or a field fails its check, -2 on the no-data
     * timeout and -3 on other I/O errors. Runtime exceptions such as the unsupported-format one
     * are not caught here.
     */
    private int readFrame() {
        int state = -1;
        if (!service.isConnected()) {
            return state;
        }
        try {
            // Ask the client for the next frame
            byte[] nextBytes = "#@!~NEXT:\n".getBytes();
            // The request is sent before anything is read, so leftover bytes from an aborted frame
            // would misalign parsing; run() clears the ring buffer after each failure for this
            // reason.
            service.sendDataChunk(nextBytes);

            // Read to type code, and check data type id
            if (readFully(readBuffer, 0, 1) != 1) {
                log.warn("Error read type");
                return state;
            }
            byte typeId = readBuffer[0];
            // Only ids 1 to 31 pass; an id in that range that is not handled still reaches the
            // dispatch below and is logged there.
            if (typeId < 1 || typeId > 31) {
                log.warn("Type check failed: " + typeId);
                return state;
            }

            // Read head, and check its bytes
            if (readFully(readBuffer, 0, 4) != 4) {
                log.warn("Error read head");
                return state;
            }
            for (int i = 0; i < 4; i++) {
                if (SppConstants.frameHeader[i] != readBuffer[i]) {
                    log.warn("Head check failed");
                    return state;
                }
            }

            // Read data size
            if (readFully(readBuffer, 0, 4) != 4) {
                log.warn("Error read size");
                return state;
            }
            int size = ByteBuffer.wrap(readBuffer, 0, 4).getInt();
            // The size field counts the whole frame. 15 is the fixed overhead of 1 type + 4 header
            // + 4 size + 2 index + 4 footer bytes, so a field of 655 leaves a 640-byte payload.
            size = size - 15;
            if (size < 0) {
                log.warn("Size check failed: " + size);
                return state;
            }

            if (readFully(readBuffer, 0, 2) != 2) {
                log.warn("Error read index");
                return state;
            }
            short index = ByteBuffer.wrap(readBuffer, 0, 2).getShort();

            ByteArrayOutputStream frameStream = new ByteArrayOutputStream(Math.min(size, readBuffer.length));
            int read = size > readBuffer.length ? readBuffer.length : size;
            if (read > 0) {
                // Unlike readFully, this payload loop has its own budget of 500 one-millisecond
                // sleeps for zero-byte reads, shared across the whole payload.
                int timeout = 500;
                int totalRead = 0;
                int remaining = size;
                read = ringBuffer.read(readBuffer, 0, read);
                if (read < 0) {
                    log.warn("EOF");
                    return state;
                }

                while (remaining > 0) {
                    frameStream.write(readBuffer, 0, read);
                    remaining -= read;
                    totalRead += read;
                    read = remaining > readBuffer.length ? readBuffer.length : remaining;
                    read = ringBuffer.read(readBuffer, 0, read);
                    if (read < 0) {
                        log.warn("EOF");
                        return state;
                    }
                    if (read == 0) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignored) {
                        }
                        timeout--;
                        if (timeout <= 0) {
                            log.warn("Read frame timeout " + totalRead + "/" + size);
                            throw new TimeoutException("No data ready");
                        }
                    }
                }
            }
            if (readFully(readBuffer, 0, 4) != 4) {
                log.warn("Error read foot");
                return state;
            }
            for (int i = 0; i < 4; i++) {
                if (SppConstants.frameFooter[i] != readBuffer[i]) {
                    log.warn("Foot check failed");
                    return state;
                }
            }

            // An empty payload skips sequence checking and dispatch, pauses 1 ms and returns 0.
            if (size != 0) {
                // Index 0 restarts the sequence; any other index must be one more than the last.
                // For example, after index 5 an index of 6 clears the streak, while 8 logs a
                // mismatch, resyncs frameIndex to 8 and adds one to the streak.
                if (index == 0) {
                    frameIndex = 0;
                    errorStreak.set(0);
                } else {
                    frameIndex++;
                    if (frameIndex != index) {
                        log.warn("Frame index error: " + frameIndex + " vs " + index);
                        frameIndex = index;
                        errorStreak.incrementAndGet();
                    } else {
                        errorStreak.set(0);
                    }
                }
                // Once the counter reaches 32767 it restarts at 0, so the next index that counts
                // as in order is 1, or a fresh 0.
                if (frameIndex >= 32767) {
                    frameIndex = 0;
                }

                // Types 9, 8 and 5 are resampled to 16 kHz, 7 is passed through, the others go through a decoder
                if (9 == typeId) {
                    switchDecoder(typeId);
                    if (resampler == null) {
                        throw new RuntimeException("Format not support yet!");
                    }
                    byte[] input = frameStream.toByteArray();
                    // Sizes are in bytes and the resampler counts 2-byte samples, hence size/2
                    // going in and *2 on the returned count. At 64 kHz to 16 kHz, a 1280-byte
                    // payload is 640 samples in and at most 160 samples out, so the output holds
                    // size/4 = 320 bytes.
                    byte[] output = new byte[size / 4];
                    int byteWrote = resampler.process(input, size / 2, output, size / 8) * 2;
                    enqueueBytes(output, 0, byteWrote, 0, index, 0L);
                } else if (8 == typeId) {
                    switchDecoder(typeId);
                    if (resampler == null) {
                        throw new RuntimeException("Format not support yet!");
                    }
                    byte[] input = frameStream.toByteArray();
                    // 32 kHz to 16 kHz halves the data, so a 1280-byte payload yields at most 640
                    // bytes.
                    byte[] output = new byte[size / 2];
                    int byteWrote = resampler.process(input, size / 2, output, size / 4) * 2;
                    enqueueBytes(output, 0, byteWrote, 0, index, 0L);
                } else if (7 == typeId) {
                    // Type 7 does not call switchDecoder, so dataType and any decoder or resampler
                    // from the previous type stay as they were.
                    byte[] input = frameStream.toByteArray();
                    enqueueBytes(input, 0, size, 0, index, 0L);
                } else if (5 == typeId) {
                    switchDecoder(typeId);
                    if (resampler == null) {
                        throw new RuntimeException("Format not support yet!");
                    }
                    byte[] input = frameStream.toByteArray();
                    // 8 kHz to 16 kHz doubles the data: a 320-byte payload is 160 samples in and
                    // up to 320 samples, or 640 bytes, out.
                    byte[] output = new byte[size * 2];
                    int byteWrote = resampler.process(input, size / 2, output, size) * 2;
                    enqueueBytes(output, 0, byteWrote, 0, index, 0L);
                } else if (27 == typeId) {
                    switchDecoder(typeId);
                    if (decoder != null) {
                        // Decoder output is not enqueued here; it reaches the queue through the
                        // decoder callbacks.
                        decoder.write(frameStream.toByteArray(), 0, size);
                    }
                } else if (31 == typeId) {
                    switchDecoder(typeId);
                    amrWbDecoder.queueInput(frameStream.toByteArray(), 0, size);
                } else if (25 == typeId) {
                    switchDecoder(typeId);
                    if (decoder != null) {
                        decoder.write(frameStream.toByteArray(), 0, size);
                    }
                } else if (30 == typeId) {
                    switchDecoder(typeId);
                    amrNbDecoder.queueInput(frameStream.toByteArray(), 0, size);
                } else {
                    log.warn("Not supported data type: " + typeId);
                }
                state = size;
            } else {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ignored) {
                }
                state = 0;
            }
        } catch (IOException | TimeoutException e) {
            // Only the timeouts thrown by readFully and the payload loop carry this message, so
            // they become -2 and count toward a restart in run(). EOF and other I/O errors become
            // -3.
            if ("No data ready".equals(e.getMessage())) {
                log.warn(" -_-! -_-!  No data ready");
                state = -2;
            } else {
                log.error(e);
                state = -3;
            }
        }
        return state;
    }

    /**
     * When the debug dump setting is on, closes any open dumps and opens a new PCM file named
     * audio_ plus the current time, under HostDump in the app's external files directory. Every
     * enqueued frame is then appended to it. If the directory cannot be made or the file fails to
     * open, dumping stays off for this connection.
     */
    private void openDumpFile() {
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
        File baseDir = service.getContext().getExternalFilesDir(null);

        if (SettingsStore.isDebugDumpAudioData(service.getContext())) {
            if (pcmDump != null) {
                try {
                    pcmDump.close();
                } catch (IOException e) {
                    log.error(e);
                }
                pcmDump = null;
            }
            if (pcmDumpBackup != null) {
                try {
                    pcmDumpBackup.close();
                } catch (IOException e) {
                    log.error(e);
                }
                pcmDumpBackup = null;
            }
            File dumpDir = new File(baseDir, "HostDump");
            if (dumpDir.exists() || dumpDir.mkdirs()) {
                File pcmFile = new File(dumpDir, "audio_" + formatter.format(now) + ".pcm");
                try {
                    pcmDump = new FileOutputStream(pcmFile);
                } catch (FileNotFoundException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * Does nothing while the type is unchanged. On a change it releases every decoder and the
     * resampler, then builds the setup for the new type: a resampler to 16 kHz from 64, 32 or 8
     * kHz for types 9, 8, 5, 25 and 30, an AmrWbDecoder for 31, an AmrNbDecoder for 30, and a
     * prepared FlacDecoder for every other type. The UI reports speech ready only for types 30 and
     * 31.
     */
    private void switchDecoder(int typeId) {
        if (dataType != typeId) {
            log.info("Flac decoder change: " + dataType + " --> " + typeId);
            dataType = typeId;
            UiManager uiManager = UiManager.getInstance();
            if (uiManager != null) {
                uiManager.setSpeechReady(30 == dataType ||
                        31 == dataType);
            }

            // Late output from a released AMR decoder is dropped by the identity checks in the
            // onOutputBuffer methods.
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            if (amrNbDecoder != null) {
                amrNbDecoder.stop();
                amrNbDecoder.release();
                amrNbDecoder = null;
            }
            if (amrWbDecoder != null) {
                amrWbDecoder.stop();
                amrWbDecoder.release();
                amrWbDecoder = null;
            }
            if (resampler != null) {
                resampler.release();
                resampler = null;
            }
            if (9 == dataType) {
                resampler = new AudioResample(64_000, 16_000, 1);
            } else if (8 == dataType) {
                resampler = new AudioResample(32_000, 16_000, 1);
            } else if (7 == dataType) {
                // no resampling needed
            } else if (5 == dataType) {
                resampler = new AudioResample(8_000, 16_000, 1);
            } else if (27 == dataType) {
                // no resampling needed
            } else if (31 == dataType) {
                // no resampling needed
            } else if (25 == dataType) {
                resampler = new AudioResample(8_000, 16_000, 1);
            } else if (30 == dataType) {
                resampler = new AudioResample(8_000, 16_000, 1);
            }

            if (31 == dataType) {
                amrWbDecoder = new AmrWbDecoder(this);
                amrWbDecoder.start();
            } else if (30 == dataType) {
                amrNbDecoder = new AmrNbDecoder(this);
                amrNbDecoder.start();
            } else {
                decoder = new FlacDecoder(this);
                decoder.prepare();
            }
        }
    }

    /**
     * Copies decoder output from position 0 up to its limit into a pooled or new SampleBuffer,
     * truncating with a warning if the frame's array is smaller. The frame is appended to the
     * ready queue and, if a dump is open, to the dump. Once the queue holds more than 20 frames,
     * the oldest are dropped and not returned to the pool.
     */
    private void enqueueBuffer(ByteBuffer buffer, int count, short index, long timestamp) {
        synchronized (readyFrames) {
            SampleBuffer frame = freeFrames.size() > 0
                    ? freeFrames.remove(0)
                    : new SampleBuffer();
            if (frame.data.length < buffer.limit()) {
                log.warn("Audio Frame too small then " + buffer.limit());
            }
            frame.position = Math.min(frame.data.length, buffer.limit());
            ((Buffer) buffer).position(0);
            buffer.get(frame.data, 0, frame.position);
            frame.count = count;
            frame.index = index;
            frame.timestamp = timestamp;
            readyFrames.add(frame);
            if (pcmDump != null) {
                try {
                    pcmDump.write(frame.data, 0, frame.position);
                } catch (IOException e) {
                    log.error(e);
                }
            }
            while (readyFrames.size() > 20) {
                readyFrames.remove(0);
            }
        }
    }

    /**
     * Works like enqueueBuffer but copies length bytes from a byte array, starting at offset.
     */
    private void enqueueBytes(byte[] buffer, int offset, int length, int count, short index, long timestamp) {
        synchronized (readyFrames) {
            SampleBuffer frame = freeFrames.size() > 0
                    ? freeFrames.remove(0)
                    : new SampleBuffer();
            if (frame.data.length < length) {
                log.warn("Audio Frame too small then " + length);
            }
            frame.position = Math.min(frame.data.length, length);
            System.arraycopy(buffer, offset, frame.data, 0, frame.position);
            frame.count = count;
            frame.index = index;
            frame.timestamp = timestamp;
            readyFrames.add(frame);
            if (pcmDump != null) {
                try {
                    pcmDump.write(frame.data, 0, frame.position);
                } catch (IOException e) {
                    log.error(e);
                }
            }
            while (readyFrames.size() > 20) {
                readyFrames.remove(0);
            }
        }
    }

    /**
     * Ignores output from an AMR-NB decoder that switchDecoder has already replaced, so audio from
     * the previous type is not handled under the new type's rules.
     */
    @Override
    public void onOutputBuffer(AmrNbDecoder decoder, ByteBuffer buffer, boolean lastBuffer) {
        if (amrNbDecoder != decoder) {
            log.warn("AMRNBDecoder switch");
            return;
        }
        onDecodeData(buffer);
    }

    @Override
    public void onOutputBuffer(AmrWbDecoder decoder, ByteBuffer buffer, boolean lastBuffer) {
        if (amrWbDecoder != decoder) {
            log.warn("AMRWBDecoder switch");
            return;
        }
        onDecodeData(buffer);
    }

    /**
     * Empties the ready queue and restarts index and streak tracking. Setting degraded true while
     * turning low rate off means three errors cannot switch to low rate until the streak first
     * returns to 0, which clears degraded and calls setLowRate(false) again.
     */
    void reset() {
        frameIndex = 0;
        synchronized (readyFrames) {
            readyFrames.clear();
        }
        errorStreak.set(0);
        this.degraded.set(true);
        service.setLowRate(false);
    }

    /**
     * Feeds raw link bytes into the ring buffer and logs throughput about every 10 s, in
     * hundredths of KB/s. For example, 204800 bytes over 10000 ms gives 204800 * 100000 / (10000 *
     * 1024) = 2000, printed as 20.00 KB/s.
     */
    public void write(byte[] buffer, int offset, int length) {
        if (buffer == null || length <= 0) {
            return;
        }
        byteCount += length;
        long elapsed = System.currentTimeMillis() - rateWindowStart;
        if (elapsed > 10000L) {
            long kbps = (byteCount * 100_000) / (elapsed * 1024);
            log.info(String.format(Locale.getDefault(), "Bitrate: %4d.%02d KB/s", kbps / 100, kbps % 100));
            byteCount = 0;
            rateWindowStart = System.currentTimeMillis();
        }
        ringBuffer.write(buffer, offset, length);
    }

    /**
     * Returns the oldest ready frame, or null when none is queued; the caller should hand it back
     * through recycleFrame so its array is reused.
     */
    SampleBuffer dequeueFrame() {
        synchronized (readyFrames) {
            return readyFrames.size() > 0 ? readyFrames.remove(0) : null;
        }
    }

    /**
     * The interrupt cuts short any sleep in the run loop. The sleeps swallow it, so the loops end
     * only because they check stopRequested.
     */
    void quit() {
        log.info("Quit");
        stopRequested.set(true);
        interrupt();
    }

    /**
     * freeFrames is guarded by the readyFrames lock, like the queue; a null frame is ignored.
     */
    void recycleFrame(SampleBuffer frame) {
        synchronized (readyFrames) {
            if (frame != null) {
                freeFrames.add(frame);
            }
        }
    }

    /**
     * Re-arms the APM command only once apmInfo has been set.
     */
    void requestApmUpdate() {
        if (!TextUtils.isEmpty(apmInfo)) {
            apmPending.set(true);
        }
    }

    /**
     * Enqueues decoded PCM according to the current type. Types 27 and 31 are queued as they are;
     * 25 and 30 are resampled from 8 kHz to 16 kHz, giving up to twice as many bytes; any other
     * type throws.
     */
    @Override
    public void onDecodeData(ByteBuffer data) {
        if (27 == dataType
                || 31 == dataType) {
            enqueueBuffer(data, 0, (short) 0, 0);
        } else if (25 == dataType) {
            if (resampler == null) {
                throw new RuntimeException("Format not support yet!");
            }
            int remaining = data.limit();
            byte[] inputData = new byte[remaining];
            byte[] outputData = new byte[inputData.length * 2];
            int writeSize = 0;
            ((Buffer) data).position(0);
            data.get(inputData);
            writeSize = resampler.process(inputData, remaining / 2, outputData, remaining) * 2;
            enqueueBytes(outputData, 0, writeSize, 0, (short) 0, 0L);
        } else if (30 == dataType) {
            if (resampler == null) {
                throw new RuntimeException("Format not support yet!");
            }
            int remaining = data.limit() - data.position();
            byte[] inputData = new byte[remaining];
            byte[] outputData = new byte[inputData.length * 2];
            int writeSize = 0;
            data.get(inputData);
            writeSize = resampler.process(inputData, remaining / 2, outputData, remaining) * 2;
            enqueueBytes(outputData, 0, writeSize, 0, (short) 0, 0L);
        } else {
            throw new RuntimeException("Format not support yet!");
        }
    }

    /**
     * Null or empty values are ignored; a new value is sent after the next frame read that does
     * not fail.
     */
    void setApmInfo(String apmInfo) {
        if (!TextUtils.isEmpty(apmInfo)) {
            this.apmInfo = apmInfo;
            this.apmPending.set(true);
        }
    }

    /**
     * Each pass of the outer loop covers one connection. It polls every 200 ms until connected,
     * pauses 600 ms, opens the optional dump, reads frames until disconnect or stop, then closes
     * the dump. On stop it releases all decoders and the resampler and drops the ring buffer.
     */
    @Override
    public void run() {
        log.info("Data thread run");
        if (service == null) {
            log.info("Null service");
            return;
        }

        while (!stopRequested.get()) {
            while (!stopRequested.get()) {
                boolean connected = service.isConnected();
                if (!connected) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    break;
                }
            }
            try {
                Thread.sleep(600L);
            } catch (InterruptedException ignored) {
            }
            openDumpFile();
            while (!stopRequested.get()) {
                try {
                    int frameState = readFrame();
                    if (frameState >= 0 && apmPending.get()) {
                        apmPending.set(false);
                        log.info("Update APM BuildConfig");
                        service.sendCommand("#@!~APM:" + apmInfo);
                    }
                    if (frameState == 0) {
                        Thread.sleep(10L);
                    } else if (frameState < 0) {
                        // Timeouts count toward a restart: the 11th since the last other failure
                        // or restart calls scheduleRestart. Other failures reset the count;
                        // successful reads do not.
                        if (frameState == -2) {
                            readFailCount++;
                            if (readFailCount > 10) {
                                service.scheduleRestart();
                                readFailCount = 0;
                            }
                        } else {
                            readFailCount = 0;
                        }
                        // Discards buffered bytes until the buffer stays empty for 10 ms, so the
                        // next request starts parsing at a fresh frame rather than mid-frame.
                        do {
                            ringBuffer.clear();
                            Thread.sleep(10L);
                        } while (ringBuffer.available() > 0);
                        errorStreak.incrementAndGet();
                    }
                    // Three or more errors in a row switch to low rate once; normal rate returns
                    // only when a frame resets the streak to 0.
                    if (errorStreak.get() >= 3 && !degraded.get()) {
                        degraded.set(true);
                        service.setLowRate(true);
                    } else if (errorStreak.get() == 0 && degraded.get()) {
                        degraded.set(false);
                        service.setLowRate(false);
                    }
                } catch (Exception e) {
                    log.error(e);
                }
                if (!service.isConnected()) {
                    break;
                }
            }
            closeDumpStreams();
        }

        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (amrNbDecoder != null) {
            amrNbDecoder.stop();
            amrNbDecoder.release();
            amrNbDecoder = null;
        }
        if (amrWbDecoder != null) {
            amrWbDecoder.stop();
            amrWbDecoder.release();
            amrWbDecoder = null;
        }
        if (resampler != null) {
            resampler.release();
            resampler = null;
        }
        ringBuffer = null;
        log.info("Data thread exit");
    }

    /**
     * Starts with low rate off and degraded latched true, so the first pass through the run loop
     * with a zero streak confirms normal rate, and errors before that pass cannot switch to low
     * rate.
     */
    @Override
    public synchronized void start() {
        super.start();
        errorStreak.set(0);
        degraded.set(true);
        service.setLowRate(false);
    }

}
