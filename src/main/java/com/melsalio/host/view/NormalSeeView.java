package com.melsalio.host.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melsalio.azure.translationsdk.Translate;
import com.melsalio.host.MainActivity;
import com.melsalio.host.R;
import com.melsalio.host.SettingsStore;
import com.melsalio.host.datamodel.RecognizedRecord;
import com.melsalio.host.model.SpeechFacade;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

/**
 * The main screen's view: the result monitor (or the "listening" panel when the monitor is off),
 * the hold-to-talk panel, the common words list and the input group. As the display that
 * UiManager writes to, it shows incoming audio and text in the monitor's live row; typed and
 * hold-to-talk text is added as the user's own lines.
 */
public class NormalSeeView extends FrameLayout implements AudioSink, InputGroupView.InputActionListener {

    /**
     * Told about one hold of the voice button. Each hold that starts ends with exactly one cancel
     * or stop call.
     */
    public interface NormalSeeViewListener {
        void onStartAudioInput(AudioInputView audioInputView, InputGroupView inputGroupView);

        void onCancelAudioInput();

        void onStopAudioInput();
    }

    private final Logger logger = LoggerFactory.getLogger("NormalSeeView");
    private final TerminalScreenView resultMonitor;
    private final View statusPanel;
    private final AudioInputView audioInputView;
    private final CommonWordsView commonWordsView;
    private final InputGroupView inputGroupView;
    private NormalSeeViewListener audioInputListener;
    private NetworkSpeedView statusView;
    private MainActivity activeMainActivity;
    private boolean serviceReady;
    private boolean audioInputActive;
    private boolean audioInputCancelled;

    public NormalSeeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.normal_see_view, this, true);
        resultMonitor = findViewById(R.id.recognised_result_view);
        statusPanel = findViewById(R.id.recognise_status_view);
        audioInputView = findViewById(R.id.audio_input_view);
        commonWordsView = findViewById(R.id.common_words_view);
        commonWordsView.setOnItemClickListener((parent, view, position, id) -> onCommonWordPicked(position));
        inputGroupView = findViewById(R.id.input_group_view);
        inputGroupView.setOnActionListener(this);
    }

    private void onCommonWordPicked(int position) {
        // A word that is blank after trimming only closes the list; nothing is sent.
        String word = commonWordsView.getWord(position).trim();
        commonWordsView.hide();
        if (!TextUtils.isEmpty(word)) {
            sendText(word);
        }
    }

    private void onTranslated(String text, String translation) {
        appendBilingualText(text, translation);
        // Speaks the translation, or the text itself when there is no translation.
        SpeechFacade.speak(TextUtils.isEmpty(translation) ? text : translation);
    }

    public void setAudioInputListener(NormalSeeViewListener listener) {
        audioInputListener = listener;
    }

    public void setStatusView(NetworkSpeedView view) {
        statusView = view;
    }

    public void setActiveMainActivity(MainActivity activity) {
        activeMainActivity = activity;
    }

    public void setServiceReady(boolean ready) {
        serviceReady = ready;
    }

    /**
     * Adds a line of the user's own (typed or spoken) text with its translation; kept in the
     * history when that is on.
     */
    public void appendBilingualText(String text, String translation) {
        // Empty text is neither shown nor kept in the history.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        resultMonitor.insertMessage(text, translation, false);
        if (SettingsStore.isKeepRecognizedHistory(getContext())) {
            RecognizedRecord.addRecordWithSubText(System.currentTimeMillis(), false, text, translation);
        }
    }

    public void appendText(String text) {
        appendBilingualText(text, "");
    }

    public void clearScreen() {
        resultMonitor.clearMessages();
    }

    /**
     * Shows the result monitor or the "listening" panel, and the input group in the stored mode.
     */
    public void refresh() {
        boolean monitor = SettingsStore.isShowResultMonitor(getContext());
        resultMonitor.setVisibility(monitor ? VISIBLE : GONE);
        statusPanel.setVisibility(monitor ? GONE : VISIBLE);
        // Voice input needs all three settings; if any is off, the group falls back to text input.
        if (SettingsStore.isHostAudioInputMode(getContext())
                && SettingsStore.isSpeechEngineDefault(getContext())
                && SettingsStore.isSpeechTranslationNeeded(getContext())) {
            inputGroupView.enterVoiceInputMode();
        } else {
            inputGroupView.enterTextInputMode();
        }
    }

    /**
     * A hold still going on when the screen leaves is dropped.
     */
    public void pause() {
        // Clearing the flag first makes a later onVoiceInputEnd return early, so the listener gets
        // only this cancel and no stop.
        if (audioInputActive) {
            audioInputActive = false;
            audioInputView.show(false);
            if (audioInputListener != null) {
                audioInputListener.onCancelAudioInput();
            }
        }
        commonWordsView.hide();
    }

    /**
     * The common words are reloaded, as the text-input language may have changed meanwhile.
     */
    public void resume() {
        commonWordsView.refresh();
    }

    // AudioSink: UiManager calls these from its own threads.

    @Override
    public void finish() {
        post(resultMonitor::stopRecording);
    }

    @Override
    public void writeAudio(byte[] buffer, int offset, int size, int config) {
        // Not posted: feedAudio runs on UiManager's thread.
        resultMonitor.feedAudio(buffer, offset, size, config);
    }

    /**
     * pendingText is what the accessory showed; the phone shows the state alone.
     */
    @Override
    public void onErrorCode(String pendingText, int stateRes) {
        post(() -> Toast.makeText(getContext(), stateRes, Toast.LENGTH_SHORT).show());
    }

    /**
     * A partial result is the whole hypothesis so far, so it replaces the live row's line.
     */
    @Override
    public void onText(String text, boolean replace, boolean subText) {
        post(() -> resultMonitor.updateText(text, !replace, subText));
    }

    @Override
    public void setTrafficRates(int txRate, int rxRate) {
        // Checked on the caller's thread. A view set after this point still gets nothing from this
        // call.
        if (statusView != null) {
            post(() -> statusView.updateSpeed(rxRate, txRate));
        }
    }

    @Override
    public void setPaused(boolean paused) {
        // Only entering the paused state acts; false is ignored.
        if (paused) {
            post(() -> resultMonitor.startRecording(true));
        }
    }

    @Override
    public boolean isReady() {
        // Ready only when the service is up and an activity is attached.
        return serviceReady && activeMainActivity != null;
    }

    @Override
    public void stop() {
        post(resultMonitor::stopRecording);
    }

    // InputGroupView.InputActionListener

    /**
     * Typed text is added and read aloud. With a translation pair, it is translated first (off the
     * main thread) and the translation is read; when translating fails, the text stands alone.
     */
    @Override
    public void sendText(String text) {
        inputGroupView.clearInput();
        commonWordsView.hide();
        int input = SettingsStore.getTextInputLanguage(getContext());
        int output = SettingsStore.getTextTranslationLanguage(getContext());
        // Same input and output language: nothing is translated, and the text is shown and spoken
        // right away.
        if (input == output) {
            appendText(text);
            SpeechFacade.speak(text);
            return;
        }
        String target = SettingsStore.getLanguageTextCode(getContext(), output);
        // The network call runs on its own thread for each message. The result is posted back, so
        // onTranslated touches views only on the view's thread.
        new Thread(() -> {
            // Stays empty on failure; onTranslated then shows the text alone and speaks the
            // original.
            String translation = "";
            try {
                translation = Translate.translate(text, target);
            } catch (Exception e) {
                logger.error("Translate", e);
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            String result = translation;
            post(() -> onTranslated(text, result));
        }, "Translate").start();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters only while the list is open, by the trimmed input.
        if (commonWordsView.isShowing()) {
            commonWordsView.setFilter(s.toString().trim());
        }
    }

    /**
     * With no text typed, the star opens (or closes) the common words list.
     */
    @Override
    public void onStarAdd() {
        if (commonWordsView.isShowing()) {
            commonWordsView.hide();
        } else {
            commonWordsView.show();
        }
    }

    @Override
    public void saveCommonWord(String inputText) {
        commonWordsView.addWord(inputText.trim());
        commonWordsView.show();
    }

    @Override
    public void onVoiceModeEntered() {
        commonWordsView.hide();
    }

    @Override
    public void onVoiceInputStart() {
        audioInputActive = true;
        // Every hold starts uncancelled, whatever the last hold ended with.
        audioInputCancelled = false;
        audioInputView.show(true);
        if (audioInputListener != null) {
            audioInputListener.onStartAudioInput(audioInputView, inputGroupView);
        }
    }

    @Override
    public void onVoiceInputEnd() {
        // An end with no active hold is ignored, for example after pause() has already cancelled
        // it. The listener is never told twice.
        if (!audioInputActive) {
            return;
        }
        audioInputActive = false;
        audioInputView.show(false);
        if (audioInputListener != null) {
            // The last setCancelState before release decides: a finger outside the button drops
            // the input.
            if (audioInputCancelled) {
                audioInputListener.onCancelAudioInput();
            } else {
                audioInputListener.onStopAudioInput();
            }
        }
    }

    @Override
    public void setCancelState(boolean cancel) {
        // Kept for onVoiceInputEnd; the panel itself only changes colour.
        audioInputCancelled = cancel;
        audioInputView.setCancelState(cancel);
    }

    @Override
    public void onTextModeEntered() {
    }
}
