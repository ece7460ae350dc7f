package com.melsalio.host;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.melsalio.host.audio.AudioBufferInputStream;
import com.melsalio.host.view.AudioInputView;
import com.melsalio.host.view.InputGroupView;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;

import app.speech.AzureTranslationSpeechRecognizer;
import app.speech.RecognitionResultListener;

/**
 * Hold-to-talk. While the voice button is held, the audio of the service's source (phone microphone
 * or accessory) goes, through UiManager's audio input mode and not to live recognition, to Azure's
 * translation recognizer, from the text-input language to the text-translation language; the live
 * text shows in the AudioInputView and the input level in the InputGroupView. After release() the
 * texts recognised so far stay readable; results that arrive later are dropped.
 */
public class AudioInputController {
    private final Logger logger = LoggerFactory.getLogger("AudioInputController");

    private final Context context;

    private AzureTranslationSpeechRecognizer recognizer;

    private AudioBufferInputStream stream;

    private Thread readThread;

    /**
     * Cleared by release() to end the read loop. It is volatile because the read thread polls it
     * without the lock.
     */
    private volatile boolean running;

    private AudioInputView audioInputView;

    private String sourceLanguage;

    private String targetLanguage;

    private boolean bilingual;

    /**
     * Each final segment is followed by one space, and finalTranslation gets a segment whenever
     * finalSource does.
     */
    private final StringBuilder finalSource = new StringBuilder();

    private final StringBuilder finalTranslation = new StringBuilder();

    private String partialSource = "";

    private String partialTranslation = "";

    /**
     * Filled by release() and emptied by start(), so it stays empty while a session is running.
     */
    private String sourceText = "";

    private String translationText = "";

    /**
     * Counts the sessions, so results of a released recognizer are told apart and dropped.
     */
    private int session;

    public AudioInputController(Context context) {
        this.context = context;
    }

    /**
     * Reads the microphone stream until release(); reads return 0 while no audio is buffered.
     */
    private void readAudio(InputStream input, AzureTranslationSpeechRecognizer target, InputGroupView levelView) {
        // 3200 bytes are 1600 16-bit samples, which is 100 ms of the 16 kHz mono stream opened in
        // start().
        byte[] buffer = new byte[3200];
        while (running) {
            int read;
            try {
                read = input.read(buffer, 0, buffer.length);
            } catch (IOException e) {
                logger.error(e);
                break;
            }
            if (read > 0) {
                target.feedAudio(buffer, 0, read);
                // RMS of the 16-bit little-endian samples.
                long sum = 0;
                // i + 1 < read leaves out a trailing odd byte. For example, a read of 3199 bytes
                // sums 1599 samples.
                for (int i = 0; i + 1 < read; i += 2) {
                    // The low byte is masked so it is not sign-extended, and the short cast keeps
                    // the sample in -32768..32767.
                    int sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
                    // A full-scale square is 32768 * 32768 = 1073741824, so two of them already
                    // overflow an int sum.
                    sum += (long) sample * sample;
                }
                // Math.max keeps a 1-byte read from dividing by zero. 1600 samples all at +/-1000
                // give a level of 1000.
                levelView.setVolume((int) Math.sqrt(sum / Math.max(1, read / 2)));
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop even while running is still true.
                    break;
                }
            }
        }
    }

    /**
     * The recognizer passes the translation first and the recognised speech second.
     */
    private synchronized void onResult(int id, String translation, String source, boolean last) {
        // Results from an earlier session, or results arriving after release(), leave the texts
        // unchanged.
        if (id != session || recognizer == null) {
            return;
        }
        if (!last) {
            partialSource = (source == null) ? "" : source;
            partialTranslation = (translation == null) ? "" : translation;
        } else {
            // An empty final result only clears the partial texts and adds no segment.
            if (!TextUtils.isEmpty(source)) {
                finalSource.append(source).append(' ');
                // A null translation still adds a space, so the translation keeps one slot per
                // source segment.
                finalTranslation.append(translation == null ? "" : translation).append(' ');
            }
            partialSource = "";
            partialTranslation = "";
        }
        // When both languages are the same, the translation line is empty.
        audioInputView.setText(finalSource + partialSource, bilingual ? finalTranslation + partialTranslation : "");
    }

    public synchronized void start(AudioInputView audioInputView, InputGroupView inputGroupView) {
        // Ends any running session first, which also reports it through UsageReporter, before the
        // texts are reset.
        release();
        this.audioInputView = audioInputView;
        finalSource.setLength(0);
        finalTranslation.setLength(0);
        partialSource = "";
        partialTranslation = "";
        sourceText = "";
        translationText = "";
        int input = SettingsStore.getTextInputLanguage(context);
        int output = SettingsStore.getTextTranslationLanguage(context);
        // Compares language ids, not language codes.
        bilingual = (input != output);
        sourceLanguage = SettingsStore.getLanguageCode(context, input);
        targetLanguage = SettingsStore.getLanguageTextCode(context, output);
        String config = SettingsStore.getAzureSpeechConfig(context);
        // Without a speech config no recognizer is created and session is not advanced, so a later
        // release() does nothing.
        if (TextUtils.isEmpty(config)) {
            Toast.makeText(context, R.string.policy_forbidden, Toast.LENGTH_LONG).show();
            return;
        }
        logger.info("start " + sourceLanguage + " -> " + targetLanguage);
        // Each listener carries its own id, so the next start() bumps session and silences this
        // listener.
        final int id = ++session;
        recognizer = new AzureTranslationSpeechRecognizer(context.getApplicationContext(), config,
                sourceLanguage, targetLanguage, SettingsStore.isSpeechDictationMode(context),
                SettingsStore.isSpeechProfanityFilter(context), new RecognitionResultListener() {
                    @Override
                    public void onPartialResult(String translation, String source, long offset, long duration) {
                        onResult(id, translation, source, false);
                    }

                    @Override
                    public void onFinalResult(String translation, String source, long offset, long duration) {
                        onResult(id, translation, source, true);
                    }
                }, true);
        recognizer.start();
        stream = new AudioBufferInputStream(16_000, 1);
        // Paired with disableAudioInput in release().
        UiManager.getInstance().enableAudioInput(stream);
        running = true;
        // These locals keep the thread on this session's stream and recognizer after release()
        // clears the fields.
        InputStream audio = stream;
        AzureTranslationSpeechRecognizer target = recognizer;
        readThread = new Thread(() -> readAudio(audio, target, inputGroupView), "AudioInput");
        readThread.start();
    }

    /**
     * Stops the microphone and the recognizer; the source and translation texts keep what was
     * recognised until now, including the last partial result.
     */
    public synchronized void release() {
        if (recognizer == null) {
            return;
        }
        // Cleared before the join so the loop leaves after its current read or its 20 ms sleep.
        running = false;
        try {
            // Waits at most one second, and the lock is held meanwhile, so onResult blocks until
            // then.
            readThread.join(1000);
        } catch (InterruptedException e) {
            logger.error(e);
        }
        UiManager.getInstance().disableAudioInput();
        stream = null;
        readThread = null;
        recognizer.stopRecognition();
        recognizer = null;
        // Taken after recognizer is cleared, so no later result can change these texts. The
        // pending partial is kept.
        sourceText = (finalSource + partialSource).trim();
        translationText = (finalTranslation + partialTranslation).trim();
        UsageReporter.reportMicrosoftPtt(sourceLanguage, targetLanguage, sourceText, translationText, 1, 0);
    }

    public boolean isBilingual() {
        return bilingual;
    }

    public String getSourceText() {
        return sourceText;
    }

    public String getTranslationText() {
        return translationText;
    }
}
