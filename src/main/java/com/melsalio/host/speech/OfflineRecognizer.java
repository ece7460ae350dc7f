/*
 * Feeds caller-supplied 16-bit audio to a cloud dictation recognizer and turns its JSON results
 * into text for an OfflineResultListener. start opens a session. While a session is open,
 * writeAudio passes audio straight through; otherwise it buffers up to 512 KiB. End of speech,
 * most errors and event 22003 close the session and call restartListening, which posts
 * beginListening to the main handler; beginListening reopens the session and replays the buffered
 * audio first. stop clears isRecognizing, so restarts that are still pending do nothing. Rate
 * events feed a LowRateNetworkNotifier, and partial text is flushed as final after 5 s with no new
 * result.
 */
package com.melsalio.host.speech;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineRecognizer implements InitListener, RecognizerListener {

    /**
     * isFinal is true for timed flushes and sequence breaks; otherwise it comes from the result's
     * "ls" field.
     */
    public interface OfflineResultListener {
        void onResult(String text, boolean isFinal);
    }

    private final Logger logger = LoggerFactory.getLogger("IflytekSpeechRecognizer");
    private SpeechRecognizer recognizer;
    private final AtomicBoolean isRecognizing = new AtomicBoolean(false);
    /**
     * Says whether a session is open. writeAudio uses it to choose between passing audio through
     * and buffering it; the recognizer callbacks and stop clear it.
     */
    private boolean listening = false;
    private OfflineResultListener listener;
    private final ResultAccumulator resultAccumulator;
    private final Handler mainHandler;
    private final ByteArrayOutputStream audioBuffer;
    private final LowRateNetworkNotifier notifier;

    /**
     * Fires 5 s after a non-final result if no other result arrives in between. It reports the
     * accumulated text as final and empties the buffer so the next result starts fresh.
     */
    private final Runnable partialFlushTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null && resultAccumulator.buffer.length() > 0) {
                listener.onResult(resultAccumulator.buffer.toString(), true);
                resultAccumulator.buffer.setLength(0);
            }
        }
    };
    /**
     * A single instance, so that stop's removeCallbacks cancels the delayed restart that onError
     * posts.
     */
    private final Runnable restartTask = () -> restartListening();

    public OfflineRecognizer(Context context, String language, String accent) {
        logger.info("Create IFLYTEK speech recognizer");
        mainHandler = new Handler(context.getMainLooper());
        // The 512 * 1024 = 524288-byte capacity matches the cap that writeAudio enforces.
        audioBuffer = new ByteArrayOutputStream(512 * 1024);
        notifier = new LowRateNetworkNotifier(context);
        // If creation fails, the object still exists, but every method that needs the recognizer
        // returns early.
        recognizer = SpeechRecognizer.createRecognizer(context, this);
        if (recognizer != null) {
            recognizer.setParameter("params", null);
            recognizer.setParameter("engine_type", "cloud");
            recognizer.setParameter("cloud_grammar", null);
            recognizer.setParameter("domain", "iat");
            recognizer.setParameter("timeout", "15000");
            recognizer.setParameter("speech_timeout", "60000");
            recognizer.setParameter("language", language);
            // An accent is set only for "zh_cn"; any other language clears it.
            if ("zh_cn".equals(language)) {
                recognizer.setParameter("accent", accent);
            } else {
                recognizer.setParameter("accent", null);
            }
            // All audio reaches the recognizer through recognizer.writeAudio from this class.
            recognizer.setParameter("audio_source", "-1");
            recognizer.setParameter("notify_record_data", "0");
            recognizer.setParameter("result_type", "json");
            recognizer.setParameter("asr_nbest", "1");
            recognizer.setParameter("asr_wbest", "1");
            recognizer.setParameter("asr_ptt", "1");
            recognizer.setParameter("sample_rate", "16000");
            recognizer.setParameter("vad_enable", "0");
            recognizer.setParameter("vad_bos", "10000");
            recognizer.setParameter("vad_eos", "2000");
            recognizer.setParameter("asr_net_perf", "true");
        } else {
            logger.warn("Recognizer Init failed");
        }
        resultAccumulator = new ResultAccumulator();
    }

    private synchronized void beginListening() {
        // Checks isRecognizing too, so a restart posted before stop does not reopen a session.
        if (!listening && recognizer != null && isRecognizing.get()) {
            listening = true;
            recognizer.startListening(this);
            // Audio that arrived while no session was open is replayed into the new session first,
            // then the buffer is emptied.
            if (audioBuffer.size() > 0) {
                recognizer.writeAudio(audioBuffer.toByteArray(), 0, audioBuffer.size());
                audioBuffer.reset();
            }
        }
    }

    private void restartListening() {
        logger.info("reStart");
        if (isRecognizing.get()) {
            // Runs after 10 ms on the main thread, through a fresh lambda rather than restartTask.
            mainHandler.postDelayed(() -> beginListening(), 10);
        }
    }

    public synchronized int writeAudio(byte[] buffer, int offset, int length) {
        // Rejects null or empty buffers and odd lengths, which cannot hold whole 16-bit samples. A
        // return of 0 means nothing was accepted; on success the full length is returned.
        if (!isRecognizing.get() || recognizer == null || buffer == null || length <= 0 || (length % 2) != 0) {
            return 0;
        }
        if (listening) {
            recognizer.writeAudio(buffer, offset, length);
        } else {
            // If a chunk would push the buffer past 512 KiB, all older buffered audio is dropped.
            // For example, with 500 KiB buffered, a 20 KiB chunk leaves only those 20 KiB.
            if (length + audioBuffer.size() > 512 * 1024) {
                audioBuffer.reset();
            }
            audioBuffer.write(buffer, offset, length);
        }
        return length;
    }

    /**
     * After destroy, recognizer is null, so writeAudio returns 0 and start and beginListening no
     * longer open sessions.
     */
    public synchronized void release() {
        logger.info("release");
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    public void setListener(OfflineResultListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        logger.info("startRecognize");
        // A repeated start while recognizing does nothing. Unlike beginListening, start discards
        // buffered audio instead of replaying it.
        if (!isRecognizing.get()) {
            isRecognizing.set(true);
            if (recognizer != null) {
                listening = true;
                recognizer.startListening(this);
                audioBuffer.reset();
            }
        }
    }

    public synchronized void stop() {
        logger.info("stopRecognize");
        // Cancels a pending 5 s error restart even when recognition has already stopped.
        mainHandler.removeCallbacks(restartTask);
        if (isRecognizing.get()) {
            isRecognizing.set(false);
            if (recognizer != null) {
                listening = false;
                recognizer.stopListening();
            }
        }
    }

    @Override
    public void onBeginOfSpeech() {
        logger.info("onBeginOfSpeech");
    }

    @Override
    public void onEndOfSpeech() {
        logger.info("onEndOfSpeech");
        // With listening false, writeAudio buffers audio until beginListening reopens a session.
        listening = false;
        restartListening();
    }

    @Override
    public void onError(SpeechError error) {
        logger.error("onError: (" + error.getErrorCode() + ") " + error.getErrorDescription());
        listening = false;
        // For error 11201 no restart is scheduled, so incoming audio keeps being buffered.
        if (11201 == error.getErrorCode()) {
            return;
        }
        if (20001 == error.getErrorCode()) {
            // Error 20001 restarts after 5000 ms through restartTask, which stop can cancel; every
            // other error restarts after 10 ms.
            mainHandler.postDelayed(restartTask, 5000);
        } else {
            restartListening();
        }
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        // Event types 22002 and 20001 return without changing any state.
        boolean isTimeoutEvent = 22002 == eventType;
        boolean isTimeoutError = 20001 == eventType;
        if (isTimeoutEvent || isTimeoutError) {
            return;
        }
        if (22003 == eventType) {
            listening = false;
            restartListening();
        } else if (10001 == eventType) {
            // An arg1 below 50 counts as one low-rate report; 50 or more calls clearLowRate.
            if (arg1 < 50) {
                notifier.recordLowRate();
            } else {
                notifier.clearLowRate();
            }
        } else {
            logger.info("onEvent " + eventType);
        }
    }

    @Override
    public void onInit(int status) {
        if (status == 0) {
            logger.info("Init OK");
        } else {
            logger.warn("Init Failed: " + status);
        }
    }

    @Override
    public void onResult(RecognizerResult result, boolean isLast) {
        // Each result cancels the pending flush, and only a non-final result schedules a new one.
        // The flush therefore fires only after 5 s with no results.
        mainHandler.removeCallbacks(partialFlushTask);
        if (!isLast) {
            mainHandler.postDelayed(partialFlushTask, 5000);
        }
        // Inside accumulate, the isLast passed here is replaced by the JSON "ls" field whenever
        // parsing succeeds.
        resultAccumulator.accumulate(result, isLast);
    }

    @Override
    public void onVolumeChanged(int volume, byte[] data) {
    }

    /**
     * Builds text from the first candidate word of each "ws" entry and reports the whole
     * accumulated text after every result, not just the new words.
     */
    private class ResultAccumulator {
        private final StringBuilder buffer = new StringBuilder();
        /**
         * Holds the last "sn" seen; the next result is expected to carry sequence + 1.
         */
        private int sequence = 1;

        void accumulate(RecognizerResult result, boolean isLast) {
            // With no listener, results are dropped and the buffer is left untouched.
            if (listener == null) {
                return;
            }
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result.getResultString());
                    int sn = json.optInt("sn", 0);
                    isLast = json.optBoolean("ls", false);
                    // Example: after sn 3, the next expected sn is 4. If sn 6 arrives while text
                    // is buffered, the listener gets an empty final result and the buffer is
                    // cleared before the new words are added.
                    if (++sequence != sn && buffer.length() > 0) {
                        listener.onResult("", true);
                        buffer.setLength(0);
                    }
                    JSONArray wordsArray = json.getJSONArray("ws");
                    if (wordsArray.length() > 0) {
                        for (int i = 0; i < wordsArray.length(); i++) {
                            JSONArray candidates = wordsArray.getJSONObject(i).getJSONArray("cw");
                            if (candidates.length() > 0) {
                                // Only the first candidate of each word slot is used; empty words
                                // are skipped.
                                String word = candidates.getJSONObject(0).optString("w");
                                if (!TextUtils.isEmpty(word)) {
                                    buffer.append(word);
                                }
                            }
                        }
                    }
                    sequence = sn;
                } catch (JSONException e) {
                    logger.error(e);
                }
            }
            // A final result does not clear the buffer. It is emptied only by partialFlushTask or
            // by a sequence break on a later result.
            if (buffer.length() > 0) {
                String text = buffer.toString();
                logger.info("Result: " + text);
                listener.onResult(text, isLast);
            }
        }
    }
}
