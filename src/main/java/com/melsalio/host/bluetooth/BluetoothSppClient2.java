/*
 * Connects to a Bluetooth device over three RFCOMM channels (command, downlink data and uplink
 * data) and folds the command and data channel states into one status code, which the callback
 * receives on the main looper. Command-channel bytes go through a LineReader: info lines update
 * the speaker, serial, software and app-version fields through onMessage, and all other lines go
 * to the LineListener. Downlink data bytes go to a DataThread, which backs the RemoteAudioSource
 * returned by openInputStream. Commands and text are written as newline-ended lines on the command
 * channel. Queued TTS audio is framed and paced on a single-thread executor, either as AMR-WB
 * frames or as PCM passed through AudioResample, depending on the reported app version. setDevice
 * starts everything once, stop allows it to start again, and restart rebuilds the streams and
 * reader for the same device.
 */
package com.melsalio.host.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.melsalio.hearbysee.AudioResample;
import com.melsalio.host.SettingsStore;
import com.melsalio.host.codec.AmrWbEncoder;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothSppClient2 extends AudioSource implements BluetoothRfcommClient.StateListener, MessageCallback {
    /**
     * One queued piece of TTS PCM. begin marks the first piece of an utterance and eof its last; a
     * single piece can carry both flags.
     */
    private static class TtsChunk {
        byte[] data;
        boolean begin;
        boolean eof;

        TtsChunk(byte[] data, boolean begin, boolean eof) {
            this.data = data;
            this.begin = begin;
            this.eof = eof;
        }
    }

    /**
     * Streams one utterance to the uplink as AMR-WB. Raw PCM is queued into the encoder, and each
     * encoded buffer comes back through onOutputBuffer, which wraps it in a type-2 frame.
     * runTtsQueue makes a new instance for each begin chunk, so the pacing counters and the
     * finished flag belong to one utterance.
     */
    private class AmrSender implements AmrWbEncoder.OutputCallback {
        private final AmrWbEncoder encoder;
        /**
         * Written from the encoder callback and polled in sendTts, hence volatile.
         */
        private volatile boolean finished;
        private long totalBytes;
        private long startTime;

        AmrSender() {
            encoder = new AmrWbEncoder(this);
        }

        @Override
        public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // The end-of-stream flag is recorded even when the buffer is empty; a non-empty final
            // buffer is still framed below.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                finished = true;
            }
            if (isConnected() && info.size > 0) {
                // Narrows the buffer to the encoded bytes, so the put below copies exactly
                // info.size bytes.
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                // Frame layout is a 4-byte header, 1 type byte, a 4-byte big-endian length
                // covering the whole frame, the payload and a 4-byte footer, which is 13 bytes of
                // overhead. For example, a 61-byte encoded buffer becomes a 74-byte frame.
                int len = info.size + 13;
                ByteBuffer byteBuffer = ByteBuffer.allocate(len);
                byteBuffer.put(SppConstants.frameHeader);
                byteBuffer.put((byte) 2);
                byteBuffer.putInt(len);
                byteBuffer.put(buffer);
                byteBuffer.put(SppConstants.frameFooter);
                sendDataUlChunk(byteBuffer.array());
            }
        }

        /**
         * On begin it sends an empty type-1 frame, waits 100 ms and resets the pacing clock. The
         * PCM is then fed to the encoder in 1920-byte pieces. On eof it drains the encoder, sends
         * an empty type-3 frame and releases the encoder.
         */
        public void sendTts(TtsChunk chunk) {
            if (chunk.begin && chunk.eof) {
                logger.info("Send AMR TTS Single");
            } else if (chunk.begin) {
                logger.info("Send AMR TTS Begin");
            } else if (chunk.eof) {
                logger.info("Send AMR TTS EOF");
            }
            encoder.start();
            if (isConnected()) {
                if (chunk.begin) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(13);
                    byteBuffer.put(SppConstants.frameHeader);
                    byteBuffer.put((byte) 1);
                    byteBuffer.putInt(13);
                    byteBuffer.put(SppConstants.frameFooter);
                    sendDataUlChunk(byteBuffer.array());
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        logger.error(e);
                    }
                    totalBytes = 0;
                    startTime = System.currentTimeMillis();
                }
            } else {
                logger.warn("Service is not connected.");
            }
            int offset = 0;
            int remaining = chunk.data.length;
            while (remaining > 0 && isConnected()) {
                // 1920 bytes is 60 ms of audio at the 32 bytes per millisecond noted below.
                int n = Math.min(1920, remaining);
                encoder.queueInput(chunk.data, offset, n);
                remaining -= n;
                offset += n;
                totalBytes += n;
                // At 16 kHz, 16-bit mono = 32000 bytes per second.
                long delayTime = totalBytes / 32 - (System.currentTimeMillis() - startTime) - 100;
                if (delayTime > 0) {
                    try {
                        Thread.sleep(delayTime);
                    } catch (InterruptedException e) {
                        logger.error(e);
                    }
                }
            }
            if (chunk.eof) {
                encoder.signalEndOfStream();
                // startTime is reused here as the start of a wait of up to 5 seconds for the
                // encoder's end-of-stream output, checked every 200 ms.
                startTime = System.currentTimeMillis();
                while (!finished) {
                    if (System.currentTimeMillis() - startTime >= 5000) {
                        break;
                    }
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        logger.error(e);
                    }
                }
                // Reached whether or not finished was set, so a stalled encoder delays the end
                // frame by about 5 seconds at most.
                encoder.stop();
                if (isConnected()) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        logger.error(e);
                    }
                    // An empty type-3 frame closes the utterance on the uplink.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(13);
                    byteBuffer.put(SppConstants.frameHeader);
                    byteBuffer.put((byte) 3);
                    byteBuffer.putInt(13);
                    byteBuffer.put(SppConstants.frameFooter);
                    sendDataUlChunk(byteBuffer.array());
                }
                // Released even when disconnected, so every eof chunk frees this sender's encoder.
                encoder.release();
                logger.info("Send AMR TTS done");
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    logger.error(e);
                }
            }
        }
    }

    private final Logger logger = LoggerFactory.getLogger("BluetoothSPPClientImpl");
    /**
     * Status is 0 when the command and data streams are both idle, 3 when both are connected, 4
     * when both are disconnecting, and 2 otherwise. Every send path treats only 3 as connected.
     */
    private final AtomicInteger state = new AtomicInteger(0);
    /**
     * Guards setDevice and stop so the streams start once per start/stop cycle.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final Context context;
    private final Handler handler;
    private final ClientCallback callback;
    private final ExecutorService executor;
    /**
     * Pending TTS chunks, guarded by their own monitor and shared between queueTtsAudio and
     * runTtsQueue on the executor thread.
     */
    private final LinkedList<TtsChunk> ttsQueue;
    private final BluetoothRfcommClient dataStream;
    /**
     * Uplink channel used only for TTS frames; its state takes no part in the status calculation.
     */
    private final BluetoothRfcommClient dataUlStream;
    private final BluetoothRfcommClient commandStream;
    private BluetoothDevice device;
    private LineReader reader;
    private LineListener listener;
    private AmrSender amrSender;
    private RemoteAudioSource inputStream;
    private boolean speaker = false;
    private String softwareVersion = "";
    private String serialNumber = "";
    /**
     * App version from the device's info line. At 680025 or above, TTS goes through AmrSender;
     * below that it goes through the raw framing path.
     */
    private int appVersion = 0;
    /**
     * bytesSent and startTime pace the raw path in runTtsQueue; AmrSender keeps its own pair.
     */
    private long bytesSent;
    private long startTime;
    /**
     * Number of utterances whose begin has been queued but whose eof chunk has not yet been taken
     * by runTtsQueue. It caps the backlog at 5.
     */
    private int pendingTts;
    private DataThread dataThread;

    /**
     * Builds the three RFCOMM clients. The command and data streams feed the line reader and the
     * data thread and report state changes here, while this class only writes to the uplink
     * stream. Nothing connects until setDevice.
     */
    public BluetoothSppClient2(Context context, ClientCallback callback) {
        this.ttsQueue = new LinkedList<>();
        this.context = context;
        handler = new CallbackHandler(context.getMainLooper());
        this.callback = callback;
        commandStream = new BluetoothRfcommClient(SppConstants.uuidCommand, "CommandState", true);
        commandStream.setDataListener(this::feedCommandData);
        commandStream.setStateListener(this);
        dataStream = new BluetoothRfcommClient(SppConstants.uuidData, "DataState", true);
        dataStream.setDataListener(this::feedDataStream);
        dataStream.setStateListener(this);
        dataUlStream = new BluetoothRfcommClient(SppConstants.uuidDataUl, "DataULState", true);
        // A single thread, so utterances go out strictly in queue order and never interleave.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Runs on the single-thread executor and drains ttsQueue until it is empty; queueTtsAudio
     * submits a new run when the queue goes from empty to one item.
     */
    private void runTtsQueue() {
        logger.info("Executor start");
        while (true) {
            TtsChunk chunk;
            synchronized (ttsQueue) {
                // The empty check and poll happen under the queue lock so queueTtsAudio sees a
                // consistent size when deciding whether to submit a new run.
                if (ttsQueue.size() == 0) {
                    break;
                }
                chunk = ttsQueue.poll();
                if (chunk == null) {
                    continue;
                } else {
                    if (chunk.eof) {
                        // An utterance stops counting as pending as soon as its eof chunk leaves
                        // the queue, before it is actually sent.
                        pendingTts--;
                    }
                }
            }
            
            // AMR path: a begin chunk creates a fresh sender, chunks that arrive while no sender
            // exists are skipped, and eof drops the sender after it has released its encoder.
            if (appVersion >= 680025) {
                if (chunk.begin) {
                    amrSender = new AmrSender();
                }
                if (amrSender != null) {
                    amrSender.sendTts(chunk);
                }
                if (chunk.eof) {
                    amrSender = null;
                }
            } else {
                // Raw path: frames the resampled PCM directly, with the same begin, data and end
                // frame types as AmrSender.
                logger.info("Send TTS " + chunk.data.length + " Begin: " + chunk.begin + " EOF: " + chunk.eof);
                if (isConnected()) {
                    if (chunk.begin) {
                        ByteBuffer byteBuffer = ByteBuffer.allocate(13);
                        byteBuffer.put(SppConstants.frameHeader);
                        byteBuffer.put((byte) 1);
                        byteBuffer.putInt(13);
                        byteBuffer.put(SppConstants.frameFooter);
                        sendDataUlChunk(byteBuffer.array());
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            logger.error(e);
                        }
                        bytesSent = 0L;
                        startTime = System.currentTimeMillis();
                    }

                    int offset = 0;
                    int remaining = chunk.data.length;
                    while (remaining > 0 && isConnected()) {
                        // 800-byte payloads give 813-byte frames; for 8 kHz 16-bit mono, 800 bytes
                        // is 50 ms.
                        int n = Math.min(800, remaining);
                        int len = n + 13;
                        ByteBuffer byteBuffer = ByteBuffer.allocate(len);
                        byteBuffer.put(SppConstants.frameHeader);
                        byteBuffer.put((byte) 2);
                        byteBuffer.putInt(len);
                        byteBuffer.put(chunk.data, offset, n);
                        byteBuffer.put(SppConstants.frameFooter);
                        sendDataUlChunk(byteBuffer.array());
                        remaining -= n;
                        offset += n;
                        bytesSent += n;
                        // bytesSent / 16 converts bytes to milliseconds at 16 bytes per ms,
                        // keeping the sender about 100 ms ahead of wall time. Example: 4000 bytes
                        // (250 ms) sent after 100 ms elapsed gives a 50 ms sleep.
                        long delayTime = bytesSent / 16 - (System.currentTimeMillis() - startTime) - 100;
                        if (delayTime > 0) {
                            try {
                                Thread.sleep(delayTime);
                            } catch (InterruptedException e) {
                                logger.error(e);
                            }
                        }
                    }

                    // The end frame is sent only for the eof chunk, only while still connected,
                    // and after a 200 ms pause.
                    if (isConnected() && chunk.eof) {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            logger.error(e);
                        }
                        ByteBuffer byteBuffer = ByteBuffer.allocate(13);
                        byteBuffer.put(SppConstants.frameHeader);
                        byteBuffer.put((byte) 3);
                        byteBuffer.putInt(13);
                        byteBuffer.put(SppConstants.frameFooter);
                        sendDataUlChunk(byteBuffer.array());
                        logger.info("Send TTS done");
                    }
                } else {
                    logger.warn("Service is not connected.");
                    // The chunk is dropped and the loop goes on, so it ends with the queue empty
                    // and the next queueTtsAudio submits a new run.
                    continue;
                }
            }
        }
        logger.info("Executor end");
    }

    /**
     * Posts what=2 with the name and address to the main-looper handler; the callback receives
     * only the name.
     */
    private synchronized void notifyDeviceConnected(BluetoothDevice device) {
        logger.info("DeviceConnected: " + device.getName() + " " + device.getAddress());
        Message msg = handler.obtainMessage(2);
        Bundle data = new Bundle();
        data.putString("device_name", device.getName());
        data.putString("device_address", device.getAddress());
        msg.setData(data);
        msg.sendToTarget();
    }

    private synchronized void notifyState() {
        logger.info("State: " + state.get());
        // what=1 carries the status in arg1, and CallbackHandler passes it to onStatus on the main
        // thread.
        handler.obtainMessage(1, state.get(), 0).sendToTarget();
    }

    /**
     * Stops the three streams and the reader, waits 500 ms, then starts them again with a new
     * LineReader for the device stored by setDevice. A new reader is needed because a Thread
     * cannot be started twice. It does nothing once stop has run.
     */
    private synchronized void restart() {
        if (started.get()) {
            logger.info("SPP Restart");
            commandStream.stop();
            dataStream.stop();
            dataUlStream.stop();
            if (reader != null) {
                reader.stopReading();
                reader = null;
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // No Op
            }
            reader = new LineReader();
            reader.setListener(listener);
            reader.setInfoListener(this);
            reader.start();
            commandStream.start(device);
            dataStream.start(device);
            dataUlStream.start(device);
        }
    }

    private void feedCommandData(byte[] buffer, int offset, int length) {
        // Reads the field once, so a concurrent stop or restart that nulls it cannot break the gap
        // between the check and the call. Bytes that arrive with no reader are dropped.
        LineReader reader = this.reader;
        if (reader != null) {
            reader.feed(buffer, offset, length);
        }
    }

    private void feedDataStream(byte[] buffer, int offset, int length) {
        // Same pattern as feedCommandData: data-stream bytes are dropped until openInputStream
        // creates the thread.
        DataThread dataThread = this.dataThread;
        if (dataThread != null) {
            dataThread.write(buffer, offset, length);
        }
    }

    protected void setLowRate(boolean lowRate) {
        sendLowRateStatus(context, lowRate);
    }

    /**
     * The restart runs on the main looper 100 ms later, not on the caller's thread.
     */
    protected void scheduleRestart() {
        handler.postDelayed(this::restart, 100L);
    }

    /**
     * Delivers status (1), device-connected (2) and toast (3) messages on the main looper; any
     * other code goes to the default handler.
     */
    private class CallbackHandler extends Handler {
        CallbackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    if (callback != null) {
                        callback.onStatus(msg.arg1);
                    }
                    break;
                }
                case 2: {
                    if (callback != null) {
                        callback.onDeviceConnected(msg.getData().getString("device_name"));
                    }
                    break;
                }
                case 3: {
                    Toast.makeText(context, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                }
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Stops the streams and the reader only if started, and then lets setDevice start again. The
     * DataThread and input stream are kept until release.
     */
    public synchronized void stop() {
        if (started.compareAndSet(true, false)) {
            logger.info("SPP Stop");
            commandStream.stop();
            dataStream.stop();
            dataUlStream.stop();
            if (reader != null) {
                reader.stopReading();
                reader = null;
            }
        }
    }

    /**
     * Parses the JSON after the INFO prefix. Each opt call falls back to the current value, so a
     * message with only some of the keys leaves the others unchanged. For example, {"app":680025}
     * alone switches later TTS to the AMR path. Invalid JSON is logged and ignored.
     */
    @Override
    public void onMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            logger.info("Info: " + message);
            try {
                JSONObject jsonObject = new JSONObject(message);
                speaker = jsonObject.optBoolean("speaker", speaker);
                serialNumber = jsonObject.optString("sn", serialNumber);
                softwareVersion = jsonObject.optString("sw", softwareVersion);
                appVersion = jsonObject.optInt("app", appVersion);
                // Persists sw and sn on every parsed message, even when neither key was present.
                SettingsStore.setLastDeviceVersion(context, softwareVersion);
                SettingsStore.setLastDeviceSn(context, serialNumber);
            } catch (JSONException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Called by both the command and data stream clients. It recomputes the status from both
     * streams' current states instead of using the state argument, then pushes the connection flag
     * to the input stream and notifies. For example, command CONNECTED with data in any other
     * non-idle state gives 2.
     */
    @Override
    public void onStateChanged(BluetoothRfcommClient.ConnectionState state, BluetoothDevice device) {
        BluetoothRfcommClient.ConnectionState commandState = commandStream.getState();
        BluetoothRfcommClient.ConnectionState dataState = dataStream.getState();
        if (commandState == BluetoothRfcommClient.ConnectionState.IDLE && dataState == BluetoothRfcommClient.ConnectionState.IDLE) {
            this.state.set(0);
            if (inputStream != null) {
                inputStream.setConnected(false);
            }
        } else if (commandState == BluetoothRfcommClient.ConnectionState.CONNECTED && dataState == BluetoothRfcommClient.ConnectionState.CONNECTED) {
            this.state.set(3);
            if (device != null) {
                notifyDeviceConnected(device);
            }
            if (dataThread != null) {
                // Each time both streams reach the connected state, the DataThread is asked for an
                // APM update.
                dataThread.requestApmUpdate();
            }
            if (inputStream != null) {
                inputStream.setConnected(true);
            }
        } else if (commandState == BluetoothRfcommClient.ConnectionState.DISCONNECTING && dataState == BluetoothRfcommClient.ConnectionState.DISCONNECTING) {
            this.state.set(4);
            if (inputStream != null) {
                inputStream.setConnected(false);
            }
        } else {
            this.state.set(2);
            if (inputStream != null) {
                inputStream.setConnected(false);
            }
        }
        notifyState();
    }

    @Override
    public void clearScreen() {
        sendCommand("#@!~CLEAR.SCREEN:\n");
    }

    @Override
    public InputStream getInputStream() {
        // Opens the audio input with a fixed APM settings string, resetting the DataThread if it
        // already exists.
        return openInputStream("GC;HP;NS;VD;VDL-2;EC;");
    }

    @Override
    public synchronized void sendCommand(String text) {
        // Text that is null or empty, or sent while the status is not 3, is silently dropped. Each
        // command goes out as one newline-ended line encoded in the platform default charset.
        if (!TextUtils.isEmpty(text) && 3 == state.get()) {
            if (!text.endsWith("\n")) {
                text += "\n";
            }
            if (commandStream != null) {
                byte[] bytes = text.getBytes();
                commandStream.write(bytes, 0, bytes.length);
            }
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return 3 == state.get();
    }

    @Override
    public boolean hasSpeaker() {
        // Reflects the last "speaker" key from the device's info line; it stays false until one
        // arrives.
        if (speaker) {
            return true;
        }
        return false;
    }

    @Override
    public void sendFinalText(String text, String subtext) {
        // A single RTEXT line marking a finished, non-partial text with pure set.
        JSONObject payload = new JSONObject();
        try {
            payload.put("pure", true);
            payload.put("text", text);
            payload.put("subtext", subtext);
            payload.put("incoming", false);
            payload.put("partial", false);
            payload.put("end", true);
            payload.put("override", true);
            payload.put("sub", false);
            sendCommand("#@!~RTEXT:" + payload.toString() + "\n");
        } catch (JSONException e) {
            // No Op
        }
    }

    @Override
    public void sendText(String text, boolean sub, boolean incoming, boolean partial, boolean end) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("text", text);
            payload.put("partial", partial);
            payload.put("end", end);
            payload.put("incoming", incoming);
            payload.put("override", true);
            payload.put("sub", sub);
            payload.put("pure", false);
            sendCommand("#@!~RTEXT:" + payload.toString() + "\n");
        } catch (JSONException e) {
            // No Op
        }
    }

    @Override
    public void queueTtsAudio(byte[] data, boolean begin, boolean end) {
        if (data == null) {
            return;
        }
        synchronized (ttsQueue) {
            // Backlog cap: with 5 utterances pending, a new begin removes chunks from the tail
            // until it has removed a begin chunk. This discards the most recently queued
            // utterance, and the count is not incremented because the new utterance replaces it.
            // If the queue empties first, the count resets to 0.
            if (begin) {
                if (pendingTts >= 5) {
                    logger.info("Drop last TTS");
                    TtsChunk last;
                    do {
                        last = ttsQueue.pollLast();
                        if (last == null) {
                            pendingTts = 0;
                            break;
                        }
                    } while (!last.begin);
                } else {
                    pendingTts++;
                }
            }
            if (appVersion >= 680025) {
                // Copied so the caller can reuse its array after the call returns.
                byte[] raw = Arrays.copyOf(data, data.length);
                ttsQueue.offer(new TtsChunk(raw, begin, end));
            } else {
                // Rounds the length down to a multiple of 4. For example, 1923 bytes becomes 1920
                // used, giving a 960-byte output buffer. The counts 960 and 480 passed to oneshot
                // match the 16-bit sample counts at 16000 and 8000.
                int evenLen = data.length & ~3;
                byte[] buffer = new byte[evenLen / 2];
                int n = AudioResample.oneshot(16000, 8000, 1, data, evenLen / 2, buffer, evenLen / 4);
                if (n > 0) {
                    ttsQueue.offer(new TtsChunk(buffer, begin, end));
                } else if (begin || end) {
                    logger.info("Offer empty buffer for begin or eof flags");
                    ttsQueue.offer(new TtsChunk(new byte[0], begin, end));
                }
            }
            // Size 1 right after an offer means the queue had been empty, so any running drain
            // will exit on its next check. The new run waits behind it on the single thread;
            // otherwise the active loop picks up the chunk.
            if (ttsQueue.size() == 1) {
                executor.submit(this::runTtsQueue);
            }
        }
    }

    @Override
    public void release() {
        // Stops the streams first, then ends the DataThread so a later openInputStream starts a
        // new one.
        stop();
        if (dataThread != null) {
            dataThread.quit();
            dataThread = null;
        }
        // The stream leaves the phone mic too, which its disconnect had handed it.
        if (inputStream != null) {
            inputStream.setUsePhoneMic(false);
        }
    }

    @Override
    public void setLineListener(LineListener listener) {
        // Stored for readers that setDevice and restart create later, and also passed straight to
        // the current reader.
        this.listener = listener;
        if (reader != null) {
            reader.setListener(listener);
        }
    }

    /**
     * Only the first call after construction or stop stores the device and starts the reader and
     * streams. Later calls are ignored, so switching devices needs stop first.
     */
    @Override
    public synchronized void setDevice(BluetoothDevice device) {
        if (started.compareAndSet(false, true)) {
            logger.info("SPP Start");
            this.device = device;
            reader = new LineReader();
            reader.setListener(listener);
            reader.setInfoListener(this);
            reader.start();
            commandStream.start(this.device);
            dataStream.start(this.device);
            dataUlStream.start(this.device);
        }
    }

    @Override
    public void applyPhoneMicSetting() {
        // Applies the current phone-mic monitor setting to the open input stream; does nothing
        // before openInputStream.
        if (inputStream != null) {
            inputStream.setUsePhoneMic(SettingsStore.isPhoneMicMonitorEnabled(context));
        }
    }

    /**
     * Each call creates a new RemoteAudioSource over the shared DataThread, starting the thread on
     * first use and resetting it after that. The source begins with the current connection status,
     * onStateChanged updates it later, and only the latest source is tracked.
     */
    public InputStream openInputStream(String apmInfo) {
        if (dataThread == null) {
            dataThread = new DataThread(this);
            dataThread.start();
        } else {
            dataThread.reset();
        }
        dataThread.setApmInfo(apmInfo);
        inputStream = new RemoteAudioSource(
                dataThread,
                3 == state.get(),
                SettingsStore.isPhoneMicMonitorEnabled(context));
        return inputStream;
    }

    /**
     * Writes to the downlink data channel. Null, empty or disconnected writes are dropped, and the
     * method is synchronized on this client so writes from different threads do not interleave.
     */
    synchronized void sendDataChunk(byte[] data) {
        if (data != null && data.length != 0 && 3 == state.get()) {
            BluetoothRfcommClient dataStream = this.dataStream;
            if (dataStream != null) {
                dataStream.write(data, 0, data.length);
            }
        }
    }

    /**
     * Every frame from both TTS paths goes out through here, under the same rules as
     * sendDataChunk.
     */
    synchronized void sendDataUlChunk(byte[] data) {
        if (data != null && data.length != 0 && 3 == state.get()) {
            BluetoothRfcommClient dataUlStream = this.dataUlStream;
            if (dataUlStream != null) {
                dataUlStream.write(data, 0, data.length);
            }
        }
    }

    public Context getContext() {
        return context;
    }
}
