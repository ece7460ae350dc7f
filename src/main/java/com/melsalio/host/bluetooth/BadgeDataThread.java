/*
 * Turns framed audio from a Bluetooth SPP badge into 16 kHz PCM frames and streams queued TTS
 * audio back to the badge. Bytes handed to feed() collect in a ring buffer; run() waits for a
 * connection, sends a record command, and then loops. Each pass first plays every queued TTS
 * chunk, then asks for one frame with readFrame(). A frame is parsed and checked, resampled to 16
 * kHz, passed through the audio processor and put in a capped ready list that pollFrame() and
 * recycleFrame() share with the consumer under the readyFrames lock. Frame errors raise failCount,
 * which switches the link to a low rate after three failures and back once a frame arrives in
 * sequence.
 */
package com.melsalio.host.bluetooth;

import com.melsalio.hearbysee.AudioProcessing;
import com.melsalio.hearbysee.AudioResample;
import com.melsalio.host.SettingsStore;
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
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs as its own thread; quit() stops it, and the TTS and frame lists are the state shared with
 * callers on other threads.
 */
class BadgeDataThread extends Thread {
    private final Logger logger = LoggerFactory.getLogger("BadgeDataThread");
    private final BluetoothSppClient service;
    private final AtomicBoolean quitting;

    /**
     * Filled by feed() and drained by readFrame(); 16 KB, so data written faster than frames are
     * read is refused by write().
     */
    private ByteRingBuffer ringBuffer;
    /**
     * 1 MB scratch buffer reused for each frame field and for the payload, which is read in pieces
     * of at most this size.
     */
    private final byte[] readBuffer = new byte[1024 * 1024];
    /**
     * Counts failed reads and sequence gaps in a row; an in-sequence or index-0 frame sets it back
     * to 0.
     */
    private final AtomicInteger failCount = new AtomicInteger(0);
    /**
     * True while the link is in low-rate mode; starts true so the first clean frame calls
     * setLowRate(false).
     */
    private final AtomicBoolean degraded = new AtomicBoolean(true);
    /**
     * Type id of the last frame with a payload; setDataType() rebuilds the resampler and processor
     * only when it changes.
     */
    private int dataType;
    /**
     * Expected counter of the last frame, used to spot gaps in the badge's 16-bit frame index.
     */
    private int frameIndex;

    /*  用于 Bitrate 统计 */
    private long bytesReceived;
    /**
     * Start of the current 10-second bitrate window measured in feed().
     */
    private long rateWindowStart;

    /**
     * Processed frames waiting for pollFrame(), oldest first, capped at 20.
     */
    private final List<SampleBuffer> readyFrames = new ArrayList<>(20);
    /**
     * Pool of returned frames reused by enqueueFrame(); guarded by the readyFrames lock rather
     * than its own.
     */
    private final List<SampleBuffer> freeFrames = new ArrayList<>(20);
    private AudioResample resampler;
    private AudioProcessing audioProcessing;

    private FileOutputStream dumpStream;
    private FileOutputStream apmDumpStream;

    /**
     * One TTS piece; begin marks the first piece of a playback and end its last, and one piece may
     * carry both.
     */
    private static class TtsChunk {
        byte[] data;
        boolean begin;
        boolean end;

        TtsChunk(byte[] data, boolean begin, boolean end) {
            this.data = data;
            this.begin = begin;
            this.end = end;
        }
    }

    private final LinkedList<TtsChunk> ttsQueue = new LinkedList<>();
    /**
     * Number of playbacks counted as queued; raised on a begin chunk in enqueueTts() and lowered
     * when run() takes out an end chunk.
     */
    private int ttsQueued;

    /**
     * Bytes sent and start time of the current playback, used by playTts() to pace sending against
     * real time.
     */
    private long ttsBytes;
    private long ttsStartTime;

    /**
     * Last value read from the reserved field, logged only when it changes.
     */
    private int doa;

    BadgeDataThread(BluetoothSppClient service) {
        logger.info("Create DataThread");

        dataType = 0;
        bytesReceived = 0;
        rateWindowStart = System.currentTimeMillis();
        ringBuffer = new ByteRingBuffer(16 * 1024);

        this.service = service;
        quitting = new AtomicBoolean(false);
        frameIndex = 0;
    }

    /**
     * Discards bytes one at a time until the next four bytes equal the frame header, then consumes
     * them. The 1000 countdown drops only during 1 ms waits for at least four bytes, so skipping
     * junk does not use it up; about 1 s without data throws a TimeoutException.
     */
    private void waitForHeader(byte[] buf) throws TimeoutException {
        /*  WAIT Header */
        int timeout = 1000;
        while (true) {
            if (ringBuffer.available() < 4) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                timeout--;
                if (timeout <= 0) {
                    throw new TimeoutException("No data ready");
                }
                continue;
            }

            // peek() leaves the bytes in the buffer, so a mismatch can drop just the first byte
            // and retry from the next one.
            ringBuffer.peek(buf, 0, 4);

            boolean valid = true;
            for (int i = 0; i < 4; i++) {
                if (SppConstants.frameHeader[i] != buf[i]) {
                    valid = false;
                    break;
                }
            }

            if (valid) {
                /*  Found header */
                ringBuffer.skip(4);
                break;
            } else {
                ringBuffer.skip(1);
            }
        }
    }

    private void closeDumps() {
        if (dumpStream != null) {
            try {
                dumpStream.close();
            } catch (IOException e) {
                logger.error(e);
            }
            dumpStream = null;
        }

        if (apmDumpStream != null) {
            try {
                apmDumpStream.close();
            } catch (IOException e) {
                logger.error(e);
            }
            apmDumpStream = null;
        }
    }

    /**
     * Reads exactly length bytes, waiting while the ring buffer is empty. The 1000 waits of 1 ms
     * are shared by the whole call, not reset per chunk. Returns 0 at once for a null buffer or a
     * length of zero or less, which callers treat as a failed read.
     */
    private int readFully(byte[] readBuffer, int offset, int length) throws EOFException, TimeoutException {
        if (length <= 0 || readBuffer == null) {
            return 0;
        }

        int need = length;
        int total = 0;
        int timeout = 1000;
        while (need > 0) {

            /*  没有数据的话直接等待 */
            while (ringBuffer.available() == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                timeout--;
                if (timeout <= 0) {
                    throw new TimeoutException("No data ready");
                }
            }

            // May return fewer bytes than asked; the loop asks again for the rest at offset +
            // total.
            int rd = ringBuffer.read(readBuffer, offset + total, need);

            if (rd < 0) {
                logger.info("EOF");
                throw new EOFException("Unexpected EOF");
            }

            total += rd;
            need = length - total;
        }

        return total;
    }

    /**
     * Requests and parses one frame: header, 1-byte type, 4-byte big-endian size, 2-byte counter,
     * 2 reserved bytes, payload, footer. Returns the payload size when a frame was handled, 0 for
     * an empty frame, and -1 for a broken or timed-out frame or no connection; run() counts -1 as
     * a failure.
     */
    private int readFrame() {
        if (!service.isConnected()) {
            return -1;
        }

        try {
            // Asks the badge for the next frame; the reply arrives through feed(), so the header
            // wait below depends on that other path filling the ring buffer.
            service.sendData("$#@!~GET  ".getBytes());

            /*  WAIT Header */
            waitForHeader(readBuffer);

            /*  Read Type */
            if (readFully(readBuffer, 0, 1) != 1) {
                logger.warn("Error read type");
                return -1;
            }

            byte typeId = readBuffer[0];
            // Ids outside 1..31 mean the stream is out of step; the frame is dropped and the next
            // call searches for a header again.
            if (typeId < 0x01 || typeId > 0x1f) {
                logger.warn("Type check failed: " + typeId);
                return -1;
            }

            /*  Read Size */
            if (readFully(readBuffer, 0, 4) != 4) {
                logger.warn("Error read size");
                return -1;
            }

            /*  The size field includes 17 bytes of frame overhead */
            int size = ByteBuffer.wrap(readBuffer, 0, 4).getInt() - 17;
            if (size < 0) {
                logger.warn("Size check failed: " + size);
                return -1;
            }

            /*  Read Counter */
            if (readFully(readBuffer, 0, 2) != 2) {
                logger.warn("Error read index");
                return -1;
            }

            short index = ByteBuffer.wrap(readBuffer, 0, 2).getShort();

            /*  Read Resv */
            if (readFully(readBuffer, 0, 2) != 2) {
                logger.warn("Error read status");
                return -1;
            }

            /*  doa 波束 */
            int newDoa = (readBuffer[0] & 0xff) * 2;
            if (newDoa != doa) {
                logger.info("DOA: " + newDoa);
                doa = newDoa;
            }

            /*  Read Buffer */
            ByteArrayOutputStream frameStream = new ByteArrayOutputStream(Math.min(size, readBuffer.length));

            // Payloads larger than readBuffer are copied into frameStream in pieces of at most 1
            // MB.
            int need = size;
            int readLen;
            if (need > readBuffer.length) {
                readLen = readBuffer.length;
            } else {
                readLen = need;
            }

            if (readLen > 0) {
                int read = ringBuffer.read(readBuffer, 0, readLen);
                if (read < 0) {
                    logger.warn("EOF");
                    return -1;
                }

                // Counts only reads that return 0 bytes, each followed by a 1 ms sleep, so a
                // payload that stalls for about half a second throws a timeout.
                int timeout = 500;
                while (need > 0) {
                    frameStream.write(readBuffer, 0, read);
                    need -= read;

                    if (need > readBuffer.length) {
                        readLen = readBuffer.length;
                    } else {
                        readLen = need;
                    }

                    read = ringBuffer.read(readBuffer, 0, readLen);
                    if (read < 0) {
                        logger.warn("EOF");
                        return -1;
                    }

                    if (read == 0) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                        }
                        timeout--;
                        if (timeout <= 0) {
                            throw new TimeoutException("No data ready");
                        }
                    }
                }
            }

            /*  Read Foot */
            if (readFully(readBuffer, 0, 4) != 4) {
                logger.warn("Error read foot");
                return -1;
            }

            boolean valid = true;
            for (int i = 0; i < 4; i++) {
                if (SppConstants.frameFooter[i] != readBuffer[i]) {
                    logger.warn("Foot check failed");
                    valid = false;
                    break;
                }
            }

            if (!valid) {
                return -1;
            }

            // A size of 0 is an empty frame: nothing is queued and the call returns 0 after a
            // short sleep.
            if (size != 0) {
                if (index == 0) {
                    frameIndex = 0;
                    failCount.set(0);
                } else {
                    // Index 0 restarts the sequence. Otherwise the counter must be one more than
                    // the last; after 5 an index of 6 passes, while 9 logs a gap, resyncs to 9 and
                    // raises failCount.
                    if (++frameIndex != index) {
                        logger.warn("Frame index error: " + frameIndex + " vs " + index);
                        frameIndex = index;
                        failCount.incrementAndGet();
                    } else {
                        failCount.set(0);
                    }
                }

                // The counter wraps before passing 0x7fff, which the short on the wire can still
                // hold.
                if (frameIndex >= 0x7fff) {
                    frameIndex = 0;
                }

                // Runs before resampling so that the resampler matching this type already exists
                // in the branches below.
                setDataType(typeId);
                byte[] payload = frameStream.toByteArray();

                if (dumpStream != null) {
                    try {
                        dumpStream.write(payload, 0, size);
                    } catch (IOException e) {
                        logger.error(e);
                    }
                }

                byte[] pcm;
                int pcmLength;

                // Every branch yields 16-bit mono PCM at 16 kHz; process() works in samples, hence
                // the halving of byte counts on the way in and the doubling on the way out.
                if (8 == typeId) {
                    /*  32KHz -> 16KHz */
                    if (null != resampler) {
                        pcm = new byte[size / 2];
                        // A 640-byte payload is 320 samples at 32 kHz; it resamples to at most 160
                        // samples, or 320 bytes.
                        pcmLength = resampler.process(payload, size / 2, pcm, pcm.length / 2);
                        pcmLength *= 2;
                    } else {
                        throw new RuntimeException("Format not support yet!");
                    }
                } else if (7 == typeId) {
                    pcm = payload;
                    pcmLength = size;
                } else if (5 == typeId) {
                    /*  8KHz -> 16KHz */
                    if (null != resampler) {
                        pcm = new byte[size * 2];
                        // A 320-byte payload is 160 samples at 8 kHz and becomes up to 320
                        // samples; the output array is twice the input and the capacity passed is
                        // size samples.
                        pcmLength = resampler.process(payload, size / 2, pcm, size);
                        pcmLength *= 2;
                    } else {
                        throw new RuntimeException("Format not support yet!");
                    }
                } else if (11 == typeId) {
                    /*  12KHz -> 16KHz */
                    if (null != resampler) {
                        pcm = new byte[size * 2];
                        pcmLength = resampler.process(payload, size / 2, pcm, size);
                        pcmLength *= 2;
                    } else {
                        throw new RuntimeException("Format not support yet!");
                    }
                } else {
                    logger.warn("Not supported data type: " + typeId);
                    // Unknown types are consumed and counted as handled, so they neither fail nor
                    // reach the ready list.
                    return size;
                }

                if (null != audioProcessing) {
                    // A null result or an empty output drops the frame as a failure, so a
                    // processor that buffers input without output yet raises failCount.
                    ByteBuffer data = audioProcessing.process(pcm, 0, pcmLength);
                    if (null == data) {
                        return -1;
                    }

                    pcm = new byte[data.limit()];
                    if (pcm.length == 0) {
                        logger.warn("APM no output data");
                        return -1;
                    }

                    ((Buffer) data).position(0);
                    data.get(pcm, 0, pcm.length);
                    pcmLength = pcm.length;

                    if (null != apmDumpStream) {
                        try {
                            apmDumpStream.write(pcm, 0, pcmLength);
                        } catch (IOException e) {
                            logger.error(e);
                        }
                    }

                    // Only the PCM and the frame counter reach the consumer; count and timestamp
                    // are always 0.
                    enqueueFrame(pcm, 0, pcmLength, 0, index, 0);
                } else {
                    enqueueFrame(pcm, 0, pcmLength, 0, index, 0);
                }

                return size;
            } else {
                /*  Empty frame? */
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }

                return 0;
            }
        } catch (IOException | TimeoutException e) {
            // Timeouts from the three waiting loops share this message and are logged as a warning
            // instead of an error.
            if ("No data ready".equals(e.getMessage())) {
                logger.warn(" -_-! -_-!  No data ready");
            } else {
                logger.error(e);
            }

            return -1;
        }
    }

    /**
     * Only when the debug dump setting is on, closes any open dumps and creates a raw file and a
     * post-processing file under HostDump in the app's external files folder. Both names share one
     * timestamp, where kk is the hour from 1 to 24. If the folder cannot be made, no dumps are
     * written.
     */
    private void openDumps() {
        Date now = new Date();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
        File fileHostDump = service.getContext().getExternalFilesDir(null);

        if (SettingsStore.isDebugDumpAudioData(service.getContext())) {
            if (dumpStream != null) {
                try {
                    dumpStream.close();
                } catch (IOException e) {
                    logger.error(e);
                }
                dumpStream = null;
            }

            if (apmDumpStream != null) {
                try {
                    apmDumpStream.close();
                } catch (IOException e) {
                    logger.error(e);
                }
                apmDumpStream = null;
            }

            /*  Debug code, create dump folder */
            fileHostDump = new File(fileHostDump, "HostDump");
            if (!fileHostDump.exists()) {
                if (!fileHostDump.mkdirs()) {
                    fileHostDump = null;
                }
            }

            if (fileHostDump != null) {
                File fileDump = new File(fileHostDump, "audio_badge_" + formatter.format(now) + ".pcm");

                try {
                    dumpStream = new FileOutputStream(fileDump);
                } catch (FileNotFoundException e) {
                    logger.error(e);
                }

                File fileApmDump = new File(fileHostDump, "audio_badge_apm_" + formatter.format(now) + ".pcm");

                try {
                    apmDumpStream = new FileOutputStream(fileApmDump);
                } catch (FileNotFoundException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Copies the PCM into a pooled or new SampleBuffer and appends it to readyFrames. Data longer
     * than the frame's array is cut to fit, and position holds the stored byte count.
     */
    private void enqueueFrame(byte[] data, int position, int size, int count, short index, long ts) {
        SampleBuffer frame;

        synchronized (readyFrames) {

            if (freeFrames.size() > 0) {
                frame = freeFrames.remove(0);
            } else {
                frame = new SampleBuffer();
            }

            if (frame.data.length < size) {
                logger.info("Audio Frame too small then " + size);
            }

            size = Math.min(frame.data.length, size);
            frame.position = size;
            System.arraycopy(data, position, frame.data, 0, size);

            frame.count = count;
            frame.index = index;
            frame.timestamp = ts;

            /*  Discard out-of-date data   */
            readyFrames.add(frame);
            // Keeps the newest 20 frames when the consumer falls behind; the dropped ones are not
            // put back in the pool.
            while (readyFrames.size() > 20) {
                frame = readyFrames.remove(0);
            }
        }
    }

    /**
     * Releases the current resampler and processor and builds new ones for the type. Types 8, 5
     * and 11 get a resampler to 16 kHz; type 7 and any other type get none, but every change
     * creates a new 16 kHz mono processor.
     */
    private void setDataType(int type) {
        if (dataType == type) {
            return;
        }

        logger.info("Data type change: " + dataType + " --> " + type);
        dataType = type;

        if (resampler != null) {
            resampler.release();
            resampler = null;
        }
        if (audioProcessing != null) {
            audioProcessing.release();
            audioProcessing = null;
        }

        if (8 == type) {
            /*  Resampler to convert 32KHz to 16KHz     */
            resampler = new AudioResample(32 * 1000, 16 * 1000, 1);
        } else if (7 == type) {
            /*  16KHz needs no resampler    */
        } else if (5 == type) {
            /*  Resampler to convert 8KHz to 16KHz     */
            resampler = new AudioResample(8 * 1000, 16 * 1000, 1);
        } else if (11 == type) {
            /*  Resampler to convert 12KHz to 16KHz     */
            resampler = new AudioResample(12 * 1000, 16 * 1000, 1);
        }

        /*  Create audio processor  */
        audioProcessing = new AudioProcessing(16 * 1000, 1, 1, true, true, false, true, false);
    }

    /**
     * Drops queued frames and returns to the starting state, with the link in degraded mode and
     * normal rate requested.
     */
    void reset() {
        frameIndex = 0;

        synchronized (readyFrames) {
            readyFrames.clear();
        }

        failCount.set(0);
        degraded.set(true);

        service.setLowRate(false);
    }

    /**
     * Appends raw bytes from the Bluetooth link to the ring buffer and logs throughput every ten
     * seconds.
     */
    public void feed(byte[] data, int offset, int bytes) {
        if (null == data || bytes <= 0) {
            return;
        }

        bytesReceived += bytes;

        long rateMillis = System.currentTimeMillis() - rateWindowStart;
        if (rateMillis > 10 * 1000) {
            // Rate in KB/s times 100, to print two decimals: 1,024,000 bytes over 10,000 ms gives
            // 10000, shown as 100.00 KB/s.
            long kbitRate = 100L * 1000L * bytesReceived / (1024 * rateMillis);
            logger.info(String.format(Locale.getDefault(), "Bitrate: %4d.%02d KB/s", kbitRate / 100, kbitRate % 100));
            bytesReceived = 0;
            rateWindowStart = System.currentTimeMillis();
        }

        // On a full buffer the part that does not fit is lost, which readFrame() later sees as a
        // broken frame.
        int wrote = ringBuffer.write(data, offset, bytes);

        if (wrote != bytes) {
            logger.warn("Ring Buffer Full");
        }
    }

    /**
     * @param pcm   mono pcm 16000
     * @param begin true if this is a new playback command
     * @param end   true if this is end of a playback
     */
    public void offerTts(byte[] pcm, boolean begin, boolean end) {
        // Always asks for the 16 kHz to 8 kHz downsampling.
        enqueueTts(pcm, true, begin, end);
    }

    /**
     * @param pcm      mono pcm
     * @param downlink true if this packet need downsampling 16k to 8k,
     *                 false if this packet need no downsampling
     * @param begin    true if this is a new playback command
     * @param end      true if this is end of a playback
     */
    public void enqueueTts(byte[] pcm, boolean downlink, boolean begin, boolean end) {
        // Queues a copy of the PCM as one TTS chunk, under the ttsQueue lock shared with run().
        if (null == pcm) {
            return;
        }

        synchronized (ttsQueue) {
            if (begin) {
                // With five playbacks counted, the newest queued playback is dropped from the tail
                // up to and including its begin chunk, and the incoming one takes its place
                // without raising the count; an empty queue sets the count to 0.
                if (ttsQueued >= 5) {
                    logger.info("Drop last TTS");

                    TtsChunk last;
                    do {
                        last = ttsQueue.pollLast();
                        if (null == last) {
                            ttsQueued = 0;
                            break;
                        }
                    } while (!last.begin);
                } else {
                    ttsQueued++;
                }
            }

            if (downlink) {
                /*  怕是部分对齐？  */
                byte[] dest;
                // Cuts the length down to a multiple of 4 so that halving gives whole 16-bit
                // samples: 1003 bytes become 1000, resampled from 500 samples into 250 samples, or
                // 500 bytes.
                pcm = Arrays.copyOf(pcm, pcm.length & (~(4 - 1)));
                dest = new byte[pcm.length / 2];

                // The whole dest array is queued whenever the result is positive; a failed
                // resample is still queued as an empty chunk when it carries a begin or end flag,
                // so the badge's start and stop commands are not lost.
                if (AudioResample.oneshot(16 * 1000, 8 * 1000, 1, pcm, pcm.length / 2, dest, pcm.length / 4) > 0) {
                    ttsQueue.offer(new TtsChunk(dest, begin, end));
                } else if (begin || end) {
                    logger.info("Offer empty buffer for begin or eof flags");
                    ttsQueue.offer(new TtsChunk(new byte[0], begin, end));
                }
            } else {
                /*  Copy and save   */
                ttsQueue.offer(new TtsChunk(Arrays.copyOf(pcm, pcm.length), begin, end));
            }
        }
    }

    /**
     * 发送 tts 音频数据到设备
     *
     * @param tts tts 缓存的音频数据
     */
    public void playTts(TtsChunk tts) {
        // Sends one chunk to the badge: a begin chunk first sends the play command and restarts
        // pacing, the data goes out in packets of at most 800 bytes, and an end chunk sends the
        // stop command. Sending stops early if the link drops.
        if (tts.begin && tts.end) {
            logger.info("playTTS Single");
        } else if (tts.begin) {
            logger.info("playTTS Begin");
        } else if (tts.end) {
            logger.info("playTTS EOF");
        }

        int pos = 0;
        int rest = tts.data.length;

        if (null == service || !service.isConnected()) {
            logger.warn("Service not connected.");
            return;
        }

        if (tts.begin) {
            service.sendData("$#@!~PLY  ".getBytes());

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                logger.error(e);
            }

            ttsBytes = 0;
            ttsStartTime = System.currentTimeMillis();
        }

        // 这里只加入了一个包头
        while (rest > 0 && service.isConnected()) {
            // Each packet is the 8-byte marker, a 2-byte big-endian length, then up to 800 data
            // bytes; 1000 bytes go out as 800 and 200.
            int cb = Math.min(800, rest);
            byte[] chunk = new byte[10 + cb];

            chunk[0] = '$';
            chunk[1] = '#';
            chunk[2] = '@';
            chunk[3] = '!';

            chunk[4] = '~';
            chunk[5] = 'D';
            chunk[6] = 'A';
            chunk[7] = 'T';

            chunk[8] = (byte) (0xff & (cb >> 8));
            chunk[9] = (byte) (0xff & cb);

            System.arraycopy(tts.data, pos, chunk, 10, cb);

            service.sendData(chunk);

            rest -= cb;
            pos += cb;
            ttsBytes += cb;
            // Assumes 16 bytes per millisecond, which is 8 kHz 16-bit mono. After 8000 bytes the
            // audio lasts 500 ms; if 300 ms have passed, margin is 500 - 300 - 100 = 100 ms of
            // sleep, keeping sending about 100 ms ahead of playback.
            long expDurationMillis = 1000 * ttsBytes / 16 / 1000;
            long realDurationMillis = System.currentTimeMillis() - ttsStartTime;
            /*  在实际发送的时间与理论时间进行同步        */
            long margin = expDurationMillis - realDurationMillis - 100;
            if (margin > 0) {
                try {
                    Thread.sleep(margin);
                } catch (InterruptedException e) {
                    logger.error(e);
                }
            }
        }

        // Waits 200 ms after the last packet before the stop command.
        if (service.isConnected() && tts.end) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                logger.error(e);
            }

            service.sendData("$#@!~YLP  ".getBytes());
            logger.info("play TTS done");
        }
    }

    /**
     * Hands out the oldest processed frame or null; the caller owns it until it returns it with
     * recycleFrame().
     */
    SampleBuffer pollFrame() {
        synchronized (readyFrames) {
            if (readyFrames.size() > 0) {
                return readyFrames.remove(0);
            } else {
                return null;
            }
        }
    }

    /**
     * The interrupt cuts short the sleeps in run(), which then see the flag.
     */
    void quit() {
        logger.info("Quit");
        quitting.set(true);
        interrupt();
    }

    /**
     * Puts a frame back in the pool for enqueueFrame(); null is ignored.
     */
    void recycleFrame(SampleBuffer frame) {
        synchronized (readyFrames) {
            if (null != frame) {
                freeFrames.add(frame);
            }
        }
    }

    @Override
    public void run() {

        // Counts empty frames in a row; the count resets after TTS playback and when the record
        // command is resent.
        int nullFrame = 0;

        logger.info("Data thread run");

        if (service == null) {
            logger.warn("Null service");
            return;
        }

        // Each pass is one connection session: wait for the link, let it settle for one second,
        // open dumps, start recording, read until the link drops or quit() is called, then stop
        // recording and close the dumps.
        while (!quitting.get()) {
            /*  连接状态检查 */
            while (!service.isConnected() && !quitting.get()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            openDumps();

            service.sendData("$#@!~REC  ".getBytes());
            nullFrame = 0;

            while (!quitting.get()) {
                try {

                    // TTS goes first: all queued chunks are sent before the next frame request, so
                    // a long playback pauses recording.
                    while (!quitting.get()) {
                        TtsChunk tts = null;

                        /*  播放拓展数据 */
                        synchronized (ttsQueue) {
                            if (ttsQueue.size() > 0) {
                                tts = ttsQueue.poll();

                                if (tts.end) {
                                    ttsQueued--;
                                }
                            }
                        }

                        if (null == tts) {
                            break;
                        }

                        playTts(tts);

                        nullFrame = 0;
                    }

                    // After more than 10 empty frames in a row the record command is sent again; a
                    // -1 adds to failCount, on top of any gap that readFrame() already counted.
                    int frameState = readFrame();
                    if (frameState == 0) {
                        Thread.sleep(10);
                        nullFrame++;
                        if (nullFrame > 10) {
                            nullFrame = 0;
                            service.sendData("$#@!~REC  ".getBytes());
                        }
                    } else if (frameState > 0) {
                        Thread.sleep(10);
                    } else {
                        failCount.incrementAndGet();
                    }

                    // Three failures switch the link to low rate; the first clean frame afterwards
                    // switches it back.
                    if (failCount.get() >= 3 && !degraded.get()) {
                        degraded.set(true);
                        service.setLowRate(true);
                    } else if (failCount.get() == 0 && degraded.get()) {
                        degraded.set(false);
                        service.setLowRate(false);
                    }
                } catch (Exception e) {
                    logger.error(e);
                }

                if (!service.isConnected()) {
                    break;
                }
            }

            // Only reached with the link still up after quit(); a dropped link gets no stop
            // command.
            if (service.isConnected()) {
                service.sendData("$#@!~CER  ".getBytes());
            }

            closeDumps();
        }

        // The resampler and processor are released only when the thread ends, not on disconnect,
        // so their type carries over to the next session.
        if (resampler != null) {
            resampler.release();
            resampler = null;
        }

        if (audioProcessing != null) {
            audioProcessing.release();
            audioProcessing = null;
        }

        ringBuffer = null;
        logger.info("Data thread exit");
    }

    @Override
    public synchronized void start() {
        // The counters and the rate are reset after the thread has already been started.
        super.start();
        failCount.set(0);
        degraded.set(true);
        service.setLowRate(false);
    }

}
