/*
 * Wraps a cloud speech synthesizer that the constructor creates asynchronously: onInit marks the
 * engine ready and pushes the stored voice settings, and configure updates those settings and
 * reapplies them only once ready. speak plays text through the synthesizer, while
 * speakWithCallback points synthesis at one fixed private file. When synthesis completes,
 * onCompleted reads that file whole, hands it to the listener in a single call and deletes it. The
 * synthesizingToFile flag and listener field carry state from the request to the completion
 * callback. After release nulls the synthesizer, speak returns without doing anything.
 */
package com.melsalio.host.speech;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Cloud text-to-speech with two paths: speak plays directly, speakWithCallback writes to a temp
 * file and hands the bytes to a listener.
 */
public class LocalSpeechEngine implements InitListener, SynthesizerListener {

    /**
     * onCompleted calls this once per file request with the whole file, so isBegin and isEnd are
     * both true.
     */
    public interface SynthesisResultListener {
        void onAudio(byte[] data, boolean isBegin, boolean isEnd);
    }

    private final Context context;
    private final String tempFilePath;
    private final Logger logger = LoggerFactory.getLogger("IflytekSpeechSynthesizer");
    private SpeechSynthesizer synthesizer;
    private boolean ready;
    /**
     * Volatile because speakWithCallback writes it and onCompleted, the synthesizer's callback,
     * reads and clears it.
     */
    private volatile boolean synthesizingToFile;
    private SynthesisResultListener listener;
    private String voiceName;
    private int volume;
    private int speed;
    private int pitch;

    public LocalSpeechEngine(Context context) {
        this.context = context;
        // Defaults used until configure is called; applyParameters sends them to the synthesizer
        // as decimal strings.
        voiceName = "xiaoqi";
        speed = 50;
        pitch = 50;
        volume = 100;
        ready = false;
        synthesizingToFile = false;
        // One fixed path in the app's private files directory, reused by every speakWithCallback
        // request.
        tempFilePath = context.getFileStreamPath("_TTS_TEMP_").getAbsolutePath();
        // ready stays false until onInit reports status 0, so speak calls made before then return
        // silently.
        synthesizer = SpeechSynthesizer.createSynthesizer(context, this);
    }

    private void applyParameters() {
        // Before init the settings live only in the fields; onInit calls this again, so a
        // configure made early still takes effect.
        if (!ready) {
            return;
        }
        synthesizer.setParameter("params", null);
        synthesizer.setParameter("engine_type", "cloud");
        synthesizer.setParameter("voice_name", voiceName);
        synthesizer.setParameter("speed", Integer.toString(speed));
        synthesizer.setParameter("pitch", Integer.toString(pitch));
        synthesizer.setParameter("volume", Integer.toString(volume));
        synthesizer.setParameter("emot", "neutral");
        synthesizer.setParameter("background_sound", "0");
        synthesizer.setParameter("tts_data_notify", "0");
        synthesizer.setParameter("tts_buffer_time", "200");
        synthesizer.setParameter("sample_rate", "16000");
        synthesizer.setParameter("tts_fading", "false");
        // The stream type is the AudioManager.STREAM_MUSIC constant, sent as its decimal string.
        synthesizer.setParameter("stream_type", Integer.toString(AudioManager.STREAM_MUSIC));
        synthesizer.setParameter("request_audio_focus", "false");
    }

    /**
     * Stops playback before destroying. Nulling the synthesizer and clearing ready make later
     * speak calls return early.
     */
    public void release() {
        if (synthesizer != null) {
            synthesizer.stopSpeaking();
            synthesizer.destroy();
            ready = false;
            synthesizer = null;
        }
    }

    /**
     * A nonzero result from startSpeaking is only logged, not reported to the caller.
     */
    public void speak(String text) {
        if (!ready || synthesizer == null) {
            return;
        }
        int code = synthesizer.startSpeaking(text, this);
        if (code != 0) {
            logger.warn("Speak failed: " + code);
        }
    }

    /**
     * A null listener means nothing is synthesized. The flag and listener are set before the
     * request so that onCompleted sees them.
     */
    public void speakWithCallback(String text, SynthesisResultListener listener) {
        if (listener != null) {
            synthesizingToFile = true;
            this.listener = listener;
            int code = synthesizer.synthesizeToUri(text, tempFilePath, this);
            if (code != 0) {
                logger.warn("Speak failed: " + code);
            }
        }
    }

    /**
     * Values are always stored, but they reach the synthesizer only once onInit has set ready.
     */
    public void configure(String voiceName, int speed, int pitch, int volume) {
        this.voiceName = voiceName;
        this.speed = speed;
        this.pitch = pitch;
        this.volume = volume;
        applyParameters();
    }

    @Override
    public void onBufferProgress(int percent, int begin, int end, String text) {
    }

    @Override
    public void onCompleted(SpeechError error) {
        logger.info("onCompleted");
        // synthesizingToFile separates file synthesis from plain playback, which must not deliver
        // file bytes.
        if (synthesizingToFile && listener != null) {
            File file = new File(tempFilePath);
            if (file.exists()) {
                // The buffer is sized to the whole file. The listener gets the full buffer
                // whenever read returns more than zero bytes.
                int length = (int) file.length();
                if (length > 0) {
                    try {
                        byte[] buffer = new byte[length];
                        FileInputStream fis = new FileInputStream(file);
                        if (fis.read(buffer) > 0) {
                            listener.onAudio(buffer, true, true);
                        }
                        fis.close();
                    } catch (IOException e) {
                        logger.error(e);
                    }
                }
                // The file is deleted after every file request, even an empty one, so the next
                // request starts without a leftover file.
                if (!file.delete()) {
                    logger.warn("Can not delete: " + tempFilePath);
                }
            }
        }
        // Cleared on every completion, so later plain playback completions deliver nothing.
        synthesizingToFile = false;
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
    }

    @Override
    public void onInit(int status) {
        // Only status 0 counts as success; any other status leaves ready false, so speak stays a
        // no-op.
        if (status != 0) {
            logger.warn("Init failed: " + status);
        } else {
            ready = true;
            applyParameters();
        }
    }

    @Override
    public void onSpeakBegin() {
        logger.info("onSpeakBegin");
    }

    @Override
    public void onSpeakPaused() {
    }

    @Override
    public void onSpeakProgress(int percent, int begin, int end) {
    }

    @Override
    public void onSpeakResumed() {
    }
}
