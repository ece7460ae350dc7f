/*
 * Captures 16 kHz mono 16-bit microphone audio on a background thread and copies each chunk into
 * every registered BatchInputStream while voice activity detection, with a hangover, reports
 * speech. Recording starts when the consumer list goes from empty to one entry and the app is in
 * the foreground. It stops when the last consumer is removed or the app goes to the background.
 * The recording flag is shared by the control methods and the read thread, which exits once it
 * sees the flag cleared.
 */
package com.melsalio.host.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;

import com.melsalio.hearbysee.AudioProcessing;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class BuiltinAudioRecorder {

    private final Logger logger = LoggerFactory.getLogger("BuiltinAudioRecorder");

    private static BuiltinAudioRecorder instance;

    private final AtomicBoolean recording = new AtomicBoolean(false);
    private final AtomicBoolean inForeground = new AtomicBoolean(false);

    private ReadThread readThread;
    private AudioRecord audioRecord;
    private NoiseSuppressor noiseSuppressor;

    private final ArrayList<BatchInputStream> consumers = new ArrayList<>();

    private final AudioProcessing audioProcessing = new AudioProcessing(16_000, 1, 1, true, true, true, 0, true, false);
    private final AudioProcessing.ProcessingInfo processingInfo = new AudioProcessing.ProcessingInfo(0, false);

    /**
     * Number of further 100 ms reads still broadcast after the last active VAD result; 15 gives
     * 1.5 s of trailing audio.
     */
    private int vadHangover;

    private BuiltinAudioRecorder() {
    }

    public static BuiltinAudioRecorder getInstance() {
        if (instance == null) {
            instance = new BuiltinAudioRecorder();
        }
        return instance;
    }

    private void prepareOutput() {
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
        String dirName = "/sdcard/Android/data/com.melsalio.host/files";
        File dirFile = new File(dirName);
    }

    private void onReadFinished() {

    }

    private class ReadThread extends Thread {

        private ReadThread() {
            super("ReadThread");
        }

        public void run() {
            prepareOutput();
            // 2 bytes * 16000 samples/s * 100 ms / 1000 = 3200 bytes, so each full read covers 100
            // ms.
            byte[] buffer = new byte[2 * 16_000 * 100 / 1000];
            while (recording.get()) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                // Checked again after the blocking read so that audio captured while stopping is
                // not broadcast.
                if (!recording.get()) {
                    break;
                }
                // AudioRecord.read returns a negative error code on failure; zero or negative
                // results are skipped and the loop reads again.
                if (read <= 0) {
                    continue;
                }
                // A short read is not run through the processor and does not change the hangover,
                // but it is still broadcast while the hangover is above zero.
                if (read == buffer.length) {
                    // The length is given in bytes: all 3200, ten 10 ms frames.
                    audioProcessing.process(buffer, 0, buffer.length, processingInfo);
                    if (processingInfo.vadActive) {
                        vadHangover = 15;
                    }
                    // 若待命中已有vad活动，继续保持1.5秒VAD持续，若vad尾音结束，vadHandover=0,静音
                    else if (vadHangover > 0) {
                        vadHangover--;
                    }
                }
                if (!recording.get()) {
                    break;
                }
                // 若vad待命中有活动，则广播声音
                if (vadHangover > 0) {
                    // Locked so that consumers added or removed from other threads cannot change
                    // the list during the loop.
                    synchronized (consumers) {
                        for (BatchInputStream consumer : consumers) {
                            consumer.write(buffer, 0, read);
                        }
                    }
                }
            }
            onReadFinished();
        }
    }

    private void startAudioRecord() {
        if (!inForeground.get()) {
            logger.info("startAudioRecord wait enter foreground");
            return;
        }
        // Only the caller that flips recording from false to true creates the recorder and thread,
        // so repeated starts do nothing.
        if (recording.compareAndSet(false, true)) {
            int bufferSize = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    16_000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize * 2
            );
            if (NoiseSuppressor.isAvailable()) {
                logger.info("NoiseSuppressor is available");
                noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
            } else {
                logger.info("NoiseSuppressor is not available");
            }
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                try {
                    audioRecord.release();
                } catch (Exception ignored) {
                }
                // On start failure the recorder is nulled and no thread starts; recording is
                // cleared, so a later start tries again.
                audioRecord = null;
                recording.set(false);
                logger.error("Create audio recode failed");
                return;
            }

            // Init VAD state
            vadHangover = 15;

            readThread = new ReadThread();
            readThread.start();
        }
    }

    private void stopAudioRecord() {
        // Clearing the flag ends the read loop; the join waits at most 2 s for it before the
        // recorder is stopped and released.
        if (recording.compareAndSet(true, false)) {

            if (null != readThread) {
                try {
                    readThread.join(2_000);
                } catch (InterruptedException e) {
                    logger.error(e);
                }
                readThread = null;
            }
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }
        // The noise suppressor is released even when recording was already stopped.
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }

    /**
     * Each call registers a new one-second ring-buffered stream. The first consumer triggers a
     * start, which waits for the foreground if needed.
     */
    public InputStream createInputStream() {
        AudioBufferInputStream ais = new AudioBufferInputStream(16_000, 1);
        synchronized (consumers) {
            consumers.add(ais);
            if (consumers.size() == 1) {
                startAudioRecord();
            }
        }
        return ais;
    }

    /**
     * A consumer already in the list is ignored, so it is never written twice per chunk.
     */
    public void addConsumer(BatchInputStream consumer) {
        synchronized (consumers) {
            if (!consumers.contains(consumer)) {
                consumers.add(consumer);
                if (consumers.size() == 1) {
                    startAudioRecord();
                }
            }
        }
    }


    /**
     * Stops capture but keeps the consumers, so onForeground can resume recording for them.
     */
    public void onBackground() {
        inForeground.set(false);
        stopAudioRecord();
    }

    public void onForeground() {
        inForeground.set(true);
        synchronized (consumers) {
            if (consumers.size() > 0) {
                startAudioRecord();
            }
        }
    }

    /**
     * Streams that are not a BatchInputStream are ignored; removing the last consumer stops
     * capture.
     */
    public void removeConsumer(InputStream consumer) {
        if (consumer instanceof BatchInputStream) {
            synchronized (consumers) {
                consumers.remove(consumer);
                if (consumers.size() == 0) {
                    stopAudioRecord();
                }
            }
        }
    }
}
