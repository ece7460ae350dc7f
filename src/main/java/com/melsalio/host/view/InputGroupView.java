/*
 * Hosts a text entry row and a hold-to-talk voice row in one FrameLayout and animates its own
 * height when switching between them. onFinishInflate finds the child views and wires clicks to
 * onClick, which dispatches to enterVoiceInputMode, enterTextInputMode, send, star and the
 * common-words popup. Touches on the voice button go through onVoiceTouch, which tracks whether
 * the finger stays inside the round button. Volume samples from setVolume are posted to the main
 * thread and drive a looping wave animation. modeSwitching blocks a new switch while animations
 * run. originalHeight is captured only on entering voice mode, so the text-mode switch relies on a
 * prior voice-mode switch.
 */
package com.melsalio.host.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalio.host.R;
import com.melsalio.host.SettingsStore;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

public class InputGroupView extends FrameLayout implements View.OnClickListener {

    /**
     * Callbacks to the host; every call site checks for a null listener first, so having no
     * listener just drops the events.
     */
    public interface InputActionListener {

        void sendText(String text);

        void afterTextChanged(Editable s);

        void onTextChanged(CharSequence s, int start, int before, int count);

        void onStarAdd();

        void saveCommonWord(String inputText);

        void onVoiceModeEntered();

        void onVoiceInputStart();

        void onVoiceInputEnd();

        void setCancelState(boolean cancel);

        void onTextModeEntered();
    }

    private final Logger logger = LoggerFactory.getLogger("InputGroupView");
    private View textInputGroup;
    private View voiceInputGroup;
    private ImageButton voiceButton;
    private ImageButton starButton;
    private ImageButton sendButton;
    private EditText inputEditText;
    /**
     * Height animator for the latest mode switch; each switch creates a new one.
     */
    private ValueAnimator modeAnimator;
    /**
     * The view's own layout params object, mutated in place on every animation frame and reapplied
     * with setLayoutParams.
     */
    private ViewGroup.LayoutParams savedLayoutParams;
    private PopupWindow commonWordsPopup;
    private Handler handler;
    /**
     * Height measured when voice mode is entered and used as the target when shrinking back; it
     * stays 0 until the first voice-mode switch.
     */
    private int originalHeight;
    private int largeHeight;
    private InputMethodManager inputMethodManager;
    private Animation slideDownFadeOutAnim;
    private Animation slideUpFadeInAnim;
    private Animation fadeOutAnim;
    private Animation fadeInAnim;
    private WaveView waveView;
    private InputActionListener actionListener;

    /**
     * True from the start of a mode switch until its last animation ends or is cancelled; both
     * public switch methods return early while it is set.
     */
    private volatile boolean modeSwitching;
    /**
     * Tracks the current mode; enterVoiceInputMode needs it false and enterTextInputMode needs it
     * true.
     */
    private volatile boolean voiceInputActive;
    /**
     * Set only when a press starts inside the circular hit area; move and up events are ignored
     * otherwise.
     */
    private boolean touchHeld;
    /**
     * True while a held finger is outside the circle, which means releasing now is a cancel.
     */
    private boolean touchCancelled;
    /**
     * Non-null only while the wave shift loop is running; updateVolume and touch release both
     * cancel it and null it.
     */
    private ObjectAnimator waveShiftAnimator;
    /**
     * Counts consecutive samples below the volume threshold while the wave is shifting.
     */
    private int volumeTicks;

    public InputGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public InputGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Handles the keyboard send action and IME_NULL, which a hardware Enter key produces. It
     * returns true even for empty text, so the event is consumed without sending. It doesn't clear
     * the field.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_SEND == actionId || EditorInfo.IME_NULL == actionId) {
            String text = inputEditText.getText().toString();
            if (null != actionListener && !TextUtils.isEmpty(text)) {
                actionListener.sendText(text);
            }
            return true;
        }
        return false;
    }

    /**
     * The hit test is a circle centred on the button with radius half the shorter side. For a
     * 100x80 button the radius is 40, so a touch at (90, 40) lies exactly 40 from the centre and
     * is rejected because the test is strict.
     */
    private boolean onVoiceTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                float radius = Math.min(v.getWidth(), v.getHeight()) / 2.f;
                float deltaX = event.getX() - v.getWidth() / 2.f;
                float deltaY = event.getY() - v.getHeight() / 2.f;
                double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                if (distance < radius) {
                    touchHeld = true;
                    if (null != actionListener) {
                        actionListener.onVoiceInputStart();
                    }
                    touchCancelled = false;
                    voiceButton.setActivated(true);
                    voiceButton.setPressed(true);
                    waveView.setVisibility(VISIBLE);
                    waveView.setShowWave(true);
                    waveView.postInvalidate();
                }
            }
            // Returning true for every action keeps the later move and up events of this gesture
            // coming to this listener.
            return true;

            case MotionEvent.ACTION_CANCEL:
            // Both release and cancel end voice input. The listener learns whether it was a cancel
            // from the last setCancelState call, not from this call.
            case MotionEvent.ACTION_UP: {
                if (touchHeld) {
                    if (null != actionListener) {
                        actionListener.onVoiceInputEnd();
                    }
                    if (null != waveShiftAnimator) {
                        waveShiftAnimator.cancel();
                        waveShiftAnimator = null;
                    }
                    waveView.setVisibility(INVISIBLE);
                    waveView.setShowWave(false);
                    waveView.postInvalidate();
                    // Restores the activated look even if the finger was released outside, so the
                    // button is ready for the next press.
                    voiceButton.setActivated(true);
                    voiceButton.setPressed(false);
                    touchHeld = false;
                }
            }
            return true;

            // Cancel state changes only when the finger crosses the circle edge, so setCancelState
            // fires once per crossing rather than once per move event.
            case MotionEvent.ACTION_MOVE: {
                if (!touchHeld) {
                    return true;
                }
                float radius = Math.min(v.getWidth(), v.getHeight()) / 2.f;
                float deltaX = event.getX() - v.getWidth() / 2.f;
                float deltaY = event.getY() - v.getHeight() / 2.f;
                double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                if (distance < radius) {
                    if (touchCancelled) {
                        touchCancelled = false;
                        voiceButton.setActivated(true);
                        if (null != actionListener) {
                            actionListener.setCancelState(false);
                        }
                    }
                } else {
                    if (!touchCancelled) {
                        touchCancelled = true;
                        voiceButton.setActivated(false);
                        if (null != actionListener) {
                            actionListener.setCancelState(true);
                        }

                    }
                }
            }
            return true;

            default:
                break;
        }
        return true;
    }

    /**
     * Runs on the main thread through setVolume. Samples are ignored unless the wave is showing,
     * which happens only while the button is held.
     */
    private void updateVolume(int volume) {
        if (!waveView.isShowWave()) {
            return;
        }

        if (null != waveShiftAnimator) {

            // stop shifting the wave after a run of quiet samples
            if (volume < 960) {
                ++volumeTicks;
                if (volumeTicks > 10) {
                    waveShiftAnimator.cancel();
                    waveShiftAnimator = null;
                }
            } else {
                volumeTicks = 0;
            }

        } else if (volume > 960) {

            volumeTicks = 0;
            // The property name makes ObjectAnimator call WaveView's setWaveShiftRatio on each
            // frame.
            waveShiftAnimator = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0.0f, 1.0f);
            // Starts the loop from the wave's current shift instead of 0, so a restarted loop
            // doesn't make the wave jump.
            waveShiftAnimator.setCurrentFraction(waveView.getWaveShiftRatio());
            waveShiftAnimator.setRepeatCount(ValueAnimator.INFINITE);
            waveShiftAnimator.setDuration(1500);
            waveShiftAnimator.setInterpolator(new LinearInterpolator());
            waveShiftAnimator.start();

        }
    }

    /**
     * Runs from the constructor, before children are inflated, so it only loads resources; child
     * lookups wait for onFinishInflate.
     */
    private void init(Context context) {
        // Bound to the main looper, so volume updates and the delayed keyboard hide run on the UI
        // thread whatever thread posts them.
        handler = new Handler(context.getMainLooper());
        largeHeight = getResources().getDimensionPixelSize(R.dimen.input_group_large_height);
        // These Animation objects are loaded once and reused on every switch; slideUpFadeInAnim
        // gets a new listener on each text-mode switch.
        slideDownFadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_down_fade_out);
        slideUpFadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_up_fade_in);
        fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_out);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Each frame writes the animated height into the shared params and reapplies them, which
     * requests a new layout.
     */
    private void onEnterTextHeight(ValueAnimator animator) {
        savedLayoutParams.height = (int) animator.getAnimatedValue();
        setLayoutParams(savedLayoutParams);
    }

    private void onEnterVoiceHeight(ValueAnimator animator) {
        savedLayoutParams.height = (int) animator.getAnimatedValue();
        setLayoutParams(savedLayoutParams);
    }

    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
    }

    /**
     * Sends the trimmed word only if it isn't blank. The popup is dismissed in every case, so
     * picking a blank entry just closes it.
     */
    private void onCommonWordPicked(CommonWordsView commonWordsView, AdapterView<?> parent, View view, int position, long id) {
        String word = commonWordsView.getWord(position);
        word = word.trim();
        if (!TextUtils.isEmpty(word)) {
            if (null != actionListener) {
                actionListener.sendText(word);
            }
        }
        if (null != commonWordsPopup) {
            commonWordsPopup.dismiss();
            commonWordsPopup = null;
        }
    }

    /**
     * Runs on any dismissal, including touches outside, so a dismissed popup isn't kept in the
     * field.
     */
    private void clearPopup() {
        commonWordsPopup = null;
    }

    /**
     * Safe to call from a recording thread because the work is posted to the main-thread handler;
     * each call queues one update.
     */
    public void setVolume(int volume) {
        handler.post(() -> updateVolume(volume));
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * setText fires the TextWatcher, which resets the star button and notifies the listener as for
     * any edit.
     */
    public void clearInput() {
        inputEditText.setText("");
        sendButton.setVisibility(GONE);
    }

    /**
     * Returns early during a switch or when not in voice mode, so repeated keyboard-button taps do
     * nothing.
     */
    public void enterTextInputMode() {
        if (modeSwitching) {
            return;
        }

        if (!voiceInputActive) {
            return;
        }

        logger.info("enterTextInputMode");

        voiceInputActive = false;
        // Saves the mode before any animation starts, so the setting changes even if the animation
        // is later cancelled.
        SettingsStore.setHostAudioInputMode(getContext(), false);

        // 通知input mode改变
        if (null != actionListener) {
            actionListener.onTextModeEntered();
        }

        modeSwitching = true;

        // 记录高度数值
        savedLayoutParams = getLayoutParams();
        // Pins the height to a fixed pixel value so the shrink starts from largeHeight and not
        // from a wrap-content measurement.
        savedLayoutParams.height = largeHeight;
        setLayoutParams(savedLayoutParams);

        // Shrinks from largeHeight to originalHeight over 300 ms with deceleration, then the end
        // callback swaps the rows.
        modeAnimator = ValueAnimator.ofInt(largeHeight, originalHeight);
        modeAnimator.setStartDelay(0);
        modeAnimator.setInterpolator(new DecelerateInterpolator());
        modeAnimator.setDuration(300);
        modeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Going back to WRAP_CONTENT after the shrink lets the text row size itself later,
                // for example when the text wraps to more lines.
                savedLayoutParams.height = LayoutParams.WRAP_CONTENT;
                setLayoutParams(savedLayoutParams);

                // 隐藏波形UI
                waveView.setVisibility(GONE);
                // 清除语音输入UI
                voiceInputGroup.setVisibility(GONE);
                voiceInputGroup.startAnimation(fadeOutAnim);

                // 显示文字输入UI
                slideUpFadeInAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        modeSwitching = false;
                        inputEditText.setEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                textInputGroup.setVisibility(VISIBLE);
                textInputGroup.startAnimation(slideUpFadeInAnim);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancel skips the fade and slide and jumps straight to the final text-mode
                // state, so the view is never left half switched or locked.
                savedLayoutParams.height = LayoutParams.WRAP_CONTENT;
                setLayoutParams(savedLayoutParams);
                voiceInputGroup.setVisibility(GONE);
                textInputGroup.setVisibility(VISIBLE);
                modeSwitching = false;
                inputEditText.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        modeAnimator.addUpdateListener(this::onEnterTextHeight);
        modeAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onClick(View v) {
        // Dispatches by view id; the voice button is absent because it uses the touch listener,
        // and the keyboard button switches back to text.
        switch (v.getId()) {
            case R.id.id_text_input_voice_button:
                enterVoiceInputMode();
                break;

            case R.id.id_text_input_send_button: {
                if (null != actionListener) {
                    // Sends the raw text untrimmed. The button is visible only when the trimmed
                    // text is non-blank.
                    actionListener.sendText(inputEditText.getText().toString());
                }
            }
            break;

            case R.id.id_text_input_star_button: {
                // The star's selected state mirrors whether the text is non-blank, as set by the
                // TextWatcher. Unselected asks the host to add a star, and selected saves the
                // current text as a common word.
                if (!starButton.isSelected()) {
                    if (null != actionListener) {
                        actionListener.onStarAdd();
                    }
                } else {
                    String text = inputEditText.getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        if (null != actionListener) {
                            actionListener.saveCommonWord(text);
                        }
                    }
                }
            }
            break;

            case R.id.id_voice_input_keyboard_button:
                enterTextInputMode();
                break;

            case R.id.id_voice_input_star_button: {

                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

                // A new list and popup are built on every tap and filled by CommonWordsView
                // itself; picks go to onCommonWordPicked.
                CommonWordsView commonWordsView = new CommonWordsView(getContext());
                commonWordsView.setPopupMode(true);
                commonWordsView.setBackgroundResource(R.drawable.common_words_popup_background);
                commonWordsView.setDivider(new ColorDrawable(0xFF515151));
                // Divider is half a density-independent pixel rounded, e.g. density 3.0 gives
                // round(1.5) = 2 px.
                commonWordsView.setDividerHeight(Math.round(0.5f * metrics.density));
                commonWordsView.setSelector(R.drawable.list_selector_background);
                commonWordsView.setOnItemClickListener((parent, view, position, id) -> onCommonWordPicked(commonWordsView, parent, view, position, id));

                // Popup is 80% of screen width and 36% of height, e.g. 864 x 691 on a 1080x1920
                // screen. Passing true makes it focusable, so touches outside dismiss it.
                commonWordsPopup = new PopupWindow(commonWordsView,
                        (int) (metrics.widthPixels * 0.8f), (int) (metrics.heightPixels * 0.36f), true);
                commonWordsPopup.setOnDismissListener(this::clearPopup);
                TransitionSet transitionSet = new TransitionSet();
                transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
                transitionSet.addTransition(new Slide(Gravity.BOTTOM));
                transitionSet.addTransition(new Fade(Fade.IN));
                commonWordsPopup.setEnterTransition(transitionSet);

                transitionSet = new TransitionSet();
                transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
                transitionSet.addTransition(new Slide(Gravity.BOTTOM));
                transitionSet.addTransition(new Fade(Fade.OUT));
                commonWordsPopup.setExitTransition(transitionSet);

                // Anchored below the star button, shifted left by half the button's width and up
                // by 2 dp, aligned by its right edge.
                commonWordsPopup.showAsDropDown(v, -v.getWidth() / 2, (int) (-2 * metrics.density), Gravity.BOTTOM | Gravity.RIGHT);
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onFinishInflate() {
        // The inflated layout must contain every id looked up here. A missing id gives a null
        // field, and the listener calls below then throw.
        super.onFinishInflate();
        textInputGroup = findViewById(R.id.id_text_input_mode_group);
        voiceInputGroup = findViewById(R.id.id_voice_input_mode_group);

        findViewById(R.id.id_text_input_voice_button).setOnClickListener(this);
        findViewById(R.id.id_voice_input_keyboard_button).setOnClickListener(this);
        findViewById(R.id.id_voice_input_star_button).setOnClickListener(this);

        inputEditText = findViewById(R.id.id_text_input_edit_text);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NOP
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank or whitespace-only text hides send and resets the star. The image changes
                // only when the selected state flips.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    if (starButton.isSelected()) {
                        starButton.setImageResource(R.drawable.ic_input_star);
                        starButton.setSelected(false);
                    }

                    sendButton.setVisibility(GONE);

                } else {
                    if (!starButton.isSelected()) {
                        starButton.setImageResource(R.drawable.ic_input_star_add);
                        starButton.setSelected(true);
                    }
                    sendButton.setVisibility(VISIBLE);
                }

                if (null != actionListener) {
                    actionListener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null != actionListener) {
                    // Passes the field's live Editable, which is the same object as s.
                    actionListener.afterTextChanged(inputEditText.getText());
                }
            }
        });
        inputEditText.setOnEditorActionListener(this::onEditorAction);

        voiceButton = findViewById(R.id.id_voice_input_voice_button);
        // A touch listener rather than a click listener, so press, drag-out and release can be
        // tracked for hold-to-talk.
        voiceButton.setOnTouchListener(this::onVoiceTouch);

        starButton = findViewById(R.id.id_text_input_star_button);
        starButton.setOnClickListener(this);

        sendButton = findViewById(R.id.id_text_input_send_button);
        sendButton.setOnClickListener(this);

        waveView = findViewById(R.id.wave_view);
        waveView.setBorder(0, 0);
        waveView.setShapeType(WaveView.ShapeType.SQUARE);
        waveView.setWaveColor(0xFF29B6F6, 0xFF64DD17);
        // Wave stroke is 2 dp in pixels, e.g. 6 px at density 3.0.
        waveView.setWaveStroke(Math.round(2 * getResources().getDisplayMetrics().density));
    }

    /**
     * The settings checks run before the already-active check, so a tap while in voice mode still
     * shows a toast if either setting is off.
     */
    public void enterVoiceInputMode() {
        if (modeSwitching) {
            return;
        }

        if (!SettingsStore.isSpeechEngineDefault(getContext())) {
            Toast.makeText(getContext(), R.string.speech_engine_not_support, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!SettingsStore.isSpeechTranslationNeeded(getContext())) {
            Toast.makeText(getContext(), R.string.available_at_translation, Toast.LENGTH_SHORT).show();
            return;
        }

        if (voiceInputActive) {
            return;
        }

        logger.info("enterVoiceInputMode");

        voiceInputActive = true;
        SettingsStore.setHostAudioInputMode(getContext(), true);

        // 通知input mode改变
        if (null != actionListener) {
            actionListener.onVoiceModeEntered();
        }

        modeSwitching = true;

        // 记录高度数值
        savedLayoutParams = getLayoutParams();
        // Records the current on-screen height so the text-mode switch can shrink back to it; a
        // view that hasn't been laid out yet gives 0.
        originalHeight = getHeight();
        savedLayoutParams.height = originalHeight;
        setLayoutParams(savedLayoutParams);

        modeAnimator = ValueAnimator.ofInt(originalHeight, largeHeight);
        // Delays the grow until the text row's slide-down has finished, so the rows don't overlap
        // while resizing. The overshoot briefly passes largeHeight before settling.
        modeAnimator.setStartDelay(slideDownFadeOutAnim.getDuration());
        modeAnimator.setInterpolator(new OvershootInterpolator());
        modeAnimator.setDuration(300);
        modeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // End and cancel do the same work here, so a cancelled grow still unlocks
                // switching and shows the wave view.
                modeSwitching = false;
                waveView.setVisibility(VISIBLE);
                voiceButton.setImageResource(R.drawable.ic_input_voice);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                modeSwitching = false;
                waveView.setVisibility(VISIBLE);
                voiceButton.setImageResource(R.drawable.ic_input_voice);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        modeAnimator.addUpdateListener(this::onEnterVoiceHeight);
        modeAnimator.start();

        // 清除文字输入UI
        textInputGroup.setVisibility(GONE);
        // Setting GONE first and then starting the animation still plays the slide-out before the
        // row disappears from layout.
        textInputGroup.startAnimation(slideDownFadeOutAnim);

        // 显示语音输入UI
        voiceInputGroup.setVisibility(VISIBLE);
        voiceInputGroup.startAnimation(fadeInAnim);
        // The field stays disabled in voice mode and is enabled again only when the switch back to
        // text completes or is cancelled.
        inputEditText.setEnabled(false);

        // 隐藏键盘区域
        handler.postDelayed(this::hideKeyboard, 300 + fadeInAnim.getDuration());
    }

    /**
     * Replaces any earlier listener; null is accepted and turns all callbacks off.
     */
    public void setOnActionListener(InputActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
