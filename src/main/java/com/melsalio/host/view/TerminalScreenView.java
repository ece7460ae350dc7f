/*
 * Shows a conversation as a list of speech bubbles, ending with a live bubble that holds a
 * MicrophoneView and streamed text while audio is captured. The public methods forward to an inner
 * adapter that keeps the message items plus one current live item. startRecording, feedAudio,
 * updateText and stopRecording drive that item, and stopRecording turns a live item into a
 * finished message and appends a new live item. Audio bytes may arrive on another thread: they are
 * decoded there, posted to the main thread and handed to the item's microphone view. History is
 * read from the database on a background thread and posted back to rebuild the list, with the live
 * item kept last.
 */
package com.melsalio.host.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.melsalio.host.R;
import com.melsalio.host.datamodel.HearBySeeDatabase;
import com.melsalio.host.datamodel.RecognizedRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

public class TerminalScreenView extends ListView {
    /**
     * Minimum width of a live bubble: 200 dp in pixels, e.g. 400 at density 2.
     */
    private final int bubbleMinWidth;
    private final MessageAdapter adapter;
    private GestureDetector gestureDetector;
    /**
     * Single row view bound to the live item whenever it is last, so the same microphone and text
     * views stay in place across list refreshes; inflated lazily in getView.
     */
    private View recordView;
    /**
     * Only RECORDING lets feedAudio pass samples on, and startRecording acts only from IDLE.
     */
    private RecordState state = RecordState.IDLE;
    // Indexed by MessageItem.styleIndex
    private final StyleConfig[] styles = new StyleConfig[]{
            new StyleConfig(0xFFF5EEEC, 0xFF21322E, 0xFF5F8F9D, 0xFF5F8F9D, 25.0F),
            new StyleConfig(0xFFFFFFFF, 0xFF2A1F1C, 0xFFBAE3D7, 0xFFBAE3D7, 25.0F),
            new StyleConfig(0xFFFFFF10, 0xFF021636, 0xFF046664, 0xFF046664, 25.0F),
            new StyleConfig(0xFFB0DF7F, 0xFF064C08, 0xFFC4DFA7, 0xFFB0DF7F, 25.0F),
            new StyleConfig(0xFFFFFF10, 0xFF021636, 0xFF046664, 0xFF046664, 25.0F),
    };
    /**
     * Flipped by each incoming-style request.
     */
    private int sideToggle = 0;

    public TerminalScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bubbleMinWidth = (int) (200 * context.getResources().getDisplayMetrics().density);
        adapter = new MessageAdapter(context);
        setAdapter(adapter);
    }

    public TerminalScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Returns null until getView has inflated the live row.
     */
    public MicrophoneView getMicrophoneView() {
        if (recordView != null) {
            return recordView.findViewById(R.id.microphone);
        } else {
            return null;
        }
    }

    public void clearMessages() {
        adapter.clearHistory();
    }

    /**
     * Leaves recording state and, if a live item exists, finalises it and appends a new one via
     * finishWave.
     */
    public void stopRecording() {
        state = RecordState.IDLE;
        adapter.finishWave();
    }

    /**
     * Ignored unless idle, so a second call while recording changes nothing, even with a different
     * direction.
     */
    public void startRecording(boolean incoming) {
        if (RecordState.IDLE == state) {
            state = RecordState.RECORDING;
            adapter.startWave(incoming);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Jumps to the last row without animation once attached; postDelayed is not the overridden
        // post, so this always waits 10 ms.
        postDelayed(this::selectLast, 10);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            // The long-press detector sees every event first, while the list's own handling still
            // runs and decides the return value.
            gestureDetector.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean post(Runnable action) {
        // On the main thread the action runs at once and true is returned; other threads queue it.
        // Updates posted from the loader or audio threads thus reach the main thread, while
        // main-thread callers run synchronously.
        if (Thread.currentThread() == getContext().getMainLooper().getThread()) {
            action.run();
            return true;
        } else {
            return super.post(action);
        }
    }

    private void selectLast() {
        int count = adapter.getCount();
        if (count > 0) {
            setSelection(count - 1);
        }
    }

    private void smoothScrollToLast() {
        int count = adapter.getCount();
        if (count > 0) {
            smoothScrollToPosition(count - 1);
        }
    }

    public void feedAudio(byte[] data, int offset, int length, int channelCount) {
        adapter.feedAudio(data, offset, length, channelCount);
    }

    public void addMessage(String mainText, String translationText, boolean incoming) {
        adapter.addMessage(mainText, translationText, incoming);
    }

    /**
     * Empty or null text is dropped before it can reach the live item.
     */
    public void updateText(String text, boolean append, boolean translationLine) {
        if (!TextUtils.isEmpty(text)) {
            adapter.updateText(text, append, translationLine);
        }
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        // Long presses are detected by a GestureDetector fed from onTouchEvent rather than by the
        // view's own listener; passing null removes the detector.
        if (listener != null) {
            gestureDetector = new GestureDetector(getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public void onLongPress(MotionEvent e) {
                            listener.onLongClick(TerminalScreenView.this);
                        }
                    });
        } else {
            gestureDetector = null;
        }
    }

    /**
     * Empty main text is ignored; the new bubble goes just before the live item.
     */
    public void insertMessage(String mainText, String translationText, boolean incoming) {
        if (!TextUtils.isEmpty(mainText)) {
            adapter.insertMessage(mainText, translationText, incoming);
        }
    }

    public void loadHistory(long sinceMillis) {
        adapter.loadHistoryAsync(sinceMillis);
    }

    // Incoming messages alternate between the first two styles
    private int getIncomingStyle() {
        // Starting from 0, the first call returns 1, the next 0, then 1 again.
        sideToggle = sideToggle == 0 ? 1 : 0;
        return sideToggle;
    }

    /**
     * Outgoing messages always use style 4.
     */
    private int getOutgoingStyle() {
        return 4;
    }

    private int getNotificationStyle() {
        return 2;
    }

    private PaddedDrawable createBubbleBackground(StyleConfig style, boolean incoming) {
        // Sizes use scaledDensity so they follow the font scale: a 12 radius at scaledDensity 3 is
        // 36 pixels.
        float density = getResources().getDisplayMetrics().scaledDensity;
        float leftRadius = incoming ? 0 : 12 * density;
        float rightRadius = incoming ? 12 * density : 0;
        float bottomRadius = 12 * density;
        PaddedDrawable background = new PaddedDrawable();
        background.setColor(style.fillColor);
        background.setShape(GradientDrawable.RECTANGLE);
        background.setStroke((int) (1 * density), style.strokeColor);
        // Radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left: incoming
        // bubbles get a square top-left corner, outgoing ones a square top-right, and both bottom
        // corners are always rounded.
        background.setCornerRadii(new float[]{leftRadius, leftRadius,
                rightRadius, rightRadius,
                bottomRadius, bottomRadius,
                bottomRadius, bottomRadius
        });
        // Inner padding left, top, right, bottom is 10, 6, 10 and 8 times the scaled density.
        background.setPadding((int) (10 * density), (int) (6 * density),
                (int) (10 * density), (int) (8 * density));
        return background;
    }

    public void scrollToEndIfNeeded() {
        // Auto-scrolls only in normal transcript mode, after 200 ms.
        if (TRANSCRIPT_MODE_NORMAL == getTranscriptMode()) {
            postDelayed(this::smoothScrollToLast, 200);
        }
    }

    private static class StyleConfig {
        int textColor;
        int fillColor;
        int strokeColor;
        int accentColor;
        float textSize;

        public StyleConfig(int textColor, int fillColor, int strokeColor,
                           int accentColor, float textSize) {
            this.textColor = textColor;
            this.fillColor = fillColor;
            this.strokeColor = strokeColor;
            this.accentColor = accentColor;
            this.textSize = textSize;
        }
    }

    private enum ContentType {
        TEXT, WAVE, PROCESSING
    }

    private enum RecordState {
        IDLE, RECORDING, TRANSLATING
    }

    /**
     * Keeps the message list and the live item; items doubles as the lock for getCount, getItem,
     * getItemViewType, getView, reset and clearHistory.
     */
    private class MessageAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final LinkedList<MessageItem> items = new LinkedList<>();
        /**
         * Live item receiving audio and streamed text; kept last in items whenever it is set, and
         * null before the first startWave or after reset.
         */
        private MessageItem current;

        private MessageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            reset();
        }

        /**
         * Runs on the main thread: walks the records from last index to first, then re-adds the
         * live item so it stays last.
         */
        private void loadMessages(List<RecognizedRecord> records) {
            items.clear();
            if (records.size() > 0) {
                for (int i = records.size() - 1; i >= 0; i--) {
                    RecognizedRecord record = records.get(i);
                    MessageItem item = new MessageItem();
                    // Each incoming record flips the alternating style, exactly as live incoming
                    // messages do.
                    item.styleIndex = record.incoming ? getIncomingStyle() : getOutgoingStyle();
                    item.type = ContentType.TEXT;
                    item.setText(record.text);
                    item.setSubText(record.subText);
                    item.incoming = record.incoming;
                    items.offer(item);
                }
            }
            if (current != null) {
                items.offer(current);
            }
            notifyDataSetChanged();
            scrollToEndIfNeeded();
        }

        private void appendSamples(short[] samples) {
            if (current != null) {
                current.addSamples(samples);
            }
        }

        private void loadFromDatabase(long sinceMillis) {
            List<RecognizedRecord> records =
                    HearBySeeDatabase.getInstance().recognizedRecordDao().queryRecent(sinceMillis, 99);
            // The rebuild is queued onto the main thread because this call is off it.
            TerminalScreenView.this.post(() -> loadMessages(records));
        }

        /**
         * Drops every item including the live one and clears the text in the shared live row if it
         * exists.
         */
        public void reset() {
            synchronized (items) {
                current = null;
                items.clear();
                notifyDataSetChanged();
                if (recordView != null) {
                    ((GrowUpTextView) recordView.findViewById(R.id.text)).reset();
                    ((GrowUpTextView) recordView.findViewById(R.id.sub_text)).reset();
                }
            }
        }

        /**
         * Keeps only the live item, so an ongoing recording survives clearing.
         */
        public void clearHistory() {
            synchronized (items) {
                items.clear();
                if (current != null) {
                    items.offer(current);
                }
                notifyDataSetChanged();
                TerminalScreenView.this.scrollToEndIfNeeded();
            }
        }

        /**
         * If the live item got no text it is removed and replaced by a fresh live item in the same
         * style. Otherwise it stays as a text message and a new live item follows, taking the next
         * style for its direction.
         */
        public void finishWave() {
            if (current != null) {
                boolean wasIncoming = current.incoming;
                // An empty item is reused in its current style.
                int nextStyle = current.styleIndex;
                if (TextUtils.isEmpty(current.text)) {
                    items.remove(current);
                    current = new MessageItem();
                } else {
                    current.type = ContentType.TEXT;
                    current = new MessageItem();
                    nextStyle = wasIncoming ? getIncomingStyle() : getOutgoingStyle();
                }
                current.styleIndex = nextStyle;
                current.type = ContentType.WAVE;
                current.incoming = wasIncoming;
                items.offer(current);
                // Drops the oldest item once the list passes 100, e.g. 101 items become 100.
                if (items.size() > 100) items.poll();
                if (recordView != null) {
                    GrowUpTextView textView = recordView.findViewById(R.id.text);
                    GrowUpTextView subTextView = recordView.findViewById(R.id.sub_text);
                    textView.setKeepGrowUp(false);
                    textView.reset();
                    subTextView.setKeepGrowUp(false);
                    subTextView.reset();
                }
                notifyDataSetChanged();
                scrollToEndIfNeeded();
            }
        }

        /**
         * Creates the live item if none exists; otherwise only switches its side and style when
         * the direction changes, keeping any text.
         */
        public void startWave(boolean incoming) {
            if (current == null) {
                current = new MessageItem();
                current.styleIndex = incoming ? getIncomingStyle() : getOutgoingStyle();
                current.type = ContentType.WAVE;
                current.incoming = incoming;
                items.offer(current);
                if (items.size() > 100) items.poll();
                if (recordView != null) {
                    ((GrowUpTextView) recordView.findViewById(R.id.text)).reset();
                    ((GrowUpTextView) recordView.findViewById(R.id.sub_text)).reset();
                }
                notifyDataSetChanged();
                scrollToEndIfNeeded();
            } else if (current.incoming != incoming) {
                current.styleIndex = incoming ? getIncomingStyle() : getOutgoingStyle();
                current.type = ContentType.WAVE;
                current.incoming = incoming;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            synchronized (items) {
                return items.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (items) {
                return items.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The last row gets type 1 and every other row type 0, matching the two types from
         * getViewTypeCount.
         */
        @Override
        public int getItemViewType(int position) {
            synchronized (items) {
                return position == items.size() - 1 ? 1 : 0;
            }
        }

        @Override
        @SuppressLint("RtlHardcoded")
        public View getView(int position, View convertView, ViewGroup parent) {
            synchronized (items) {
                MessageItem item = items.get(position);
                // The last item, while recording, always uses the shared record view
                if (position == getCount() - 1) {
                    if (item.type == ContentType.WAVE) {
                        if (recordView == null) {
                            recordView = inflater.inflate(R.layout.one_record, parent, false);
                            GrowUpTextView textView = recordView.findViewById(R.id.text);
                            textView.setKeepGrowUp(true);
                            GrowUpTextView subTextView = recordView.findViewById(R.id.sub_text);
                            subTextView.setKeepGrowUp(true);
                        }
                        convertView = recordView;
                    }
                }
                if (convertView == null) convertView = inflater.inflate(R.layout.one_record, parent, false);
                ImageView leftIcon = convertView.findViewById(R.id.left_icon);
                ImageView rightIcon = convertView.findViewById(R.id.right_icon);
                View contentView = convertView.findViewById(R.id.content_container);
                MicrophoneView microphoneView = convertView.findViewById(R.id.microphone);
                GrowUpTextView textView = convertView.findViewById(R.id.text);
                GrowUpTextView subTextView = convertView.findViewById(R.id.sub_text);
                textView.setTextColor(styles[item.styleIndex].textColor);
                subTextView.setTextColor(styles[item.styleIndex].textColor);
                textView.setText(item.text.toString());
                if (item.subText.length() > 0) {
                    subTextView.setVisibility(View.VISIBLE);
                    subTextView.setText(item.subText.toString());
                } else {
                    subTextView.setVisibility(View.GONE);
                }
                if (item.icon != null) {
                    if (!item.incoming) {
                        leftIcon.setVisibility(View.GONE);
                        rightIcon.setVisibility(View.VISIBLE);
                        rightIcon.setImageDrawable(item.icon);
                    } else {
                        leftIcon.setVisibility(View.VISIBLE);
                        leftIcon.setImageDrawable(item.icon);
                        rightIcon.setVisibility(View.GONE);
                    }
                } else {
                    leftIcon.setVisibility(View.GONE);
                    rightIcon.setVisibility(View.GONE);
                }
                contentView.setBackground(createBubbleBackground(styles[item.styleIndex], item.incoming));
                FrameLayout.LayoutParams lp;
                if (item.incoming) {
                    lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
                    lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                } else {
                    lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
                    lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                }
                contentView.setLayoutParams(lp);
                // Live rows get the minimum width and full-size text: with base 25, main 25 and
                // translation 15; text rows use 17.5 and 10.5.
                if (ContentType.WAVE == item.type) {
                    contentView.setMinimumWidth(bubbleMinWidth);
                    microphoneView.setVisibility(View.VISIBLE);
                    // Binding the microphone here is what lets flushSamples deliver queued audio
                    // to this item.
                    item.microphoneView = microphoneView;
                    textView.setTextSize(styles[item.styleIndex].textSize);
                    subTextView.setTextSize(styles[item.styleIndex].textSize * 0.6f);
                } else {
                    contentView.setMinimumWidth(0);
                    microphoneView.setVisibility(View.GONE);
                    textView.setTextSize(styles[item.styleIndex].textSize * 0.7f);
                    subTextView.setTextSize(styles[item.styleIndex].textSize * 0.7f * 0.6f);
                }
                return convertView;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        // Takes one 16-bit sample per frame of interleaved PCM data
        public void feedAudio(byte[] data, int offset, int length, int channelCount) {
            if (RecordState.RECORDING == state) {
                if (current != null) {
                    ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
                    // Samples are read in the device's native byte order.
                    buffer.order(ByteOrder.nativeOrder());
                    // Frames per buffer, rounded up: 640 bytes of stereo are 320 shorts, and (320
                    // + 1) / 2 gives 160 samples.
                    int totalSamples = (length / 2 + channelCount - 1) / channelCount;
                    short[] samples = new short[totalSamples];
                    for (int i = 0; i < totalSamples; i++) {
                        // Absolute byte position of frame i's first-channel sample, counted from
                        // offset because the wrapped buffer keeps the array's indices.
                        buffer.position(offset + (i * channelCount) * 2);
                        samples[i] = buffer.getShort();
                    }
                    // The main thread hands the samples to whichever item is live at that moment.
                    TerminalScreenView.this.post(() -> appendSamples(samples));
                }
            }
        }

        public void addMessage(String mainText, String translationText, boolean incoming) {
            MessageItem item = new MessageItem();
            item.styleIndex = incoming ? getIncomingStyle() : getOutgoingStyle();
            item.type = ContentType.TEXT;
            item.setText(mainText);
            item.setSubText(translationText);
            item.incoming = incoming;
            // No size cap or scroll here, unlike insertMessage.
            items.offer(item);
            notifyDataSetChanged();
        }

        /**
         * Touches the live item only: append extends the line, otherwise the line is replaced, and
         * translationLine picks the sub text over the main text.
         */
        public void updateText(String text, boolean append, boolean translationLine) {
            if (current != null) {
                if (append) {
                    if (translationLine)
                        current.appendSubText(text);
                    else
                        current.appendText(text);
                } else {
                    if (translationLine)
                        current.setSubText(text);
                    else
                        current.setText(text);
                }
                notifyDataSetChanged();
                scrollToEndIfNeeded();
            }
        }

        public void insertMessage(String mainText, String translationText, boolean incoming) {
            MessageItem newItem = new MessageItem();
            newItem.styleIndex = incoming ? getIncomingStyle() : getOutgoingStyle();
            newItem.type = ContentType.TEXT;
            newItem.setText(mainText);
            if (!TextUtils.isEmpty(translationText)) {
                newItem.setSubText(translationText);
            }
            newItem.incoming = incoming;
            // The new message goes before the live item so the live item stays last.
            if (current != null) {
                items.remove(current);
                items.offer(newItem);
                items.offer(current);
            } else {
                items.offer(newItem);
            }
            if (items.size() > 100) items.poll();
            notifyDataSetChanged();
            scrollToEndIfNeeded();
        }

        public void loadHistoryAsync(long sinceMillis) {
            synchronized (items) {
                // The database query runs on a new thread; the lock is held only while starting
                // it.
                new Thread(() -> loadFromDatabase(sinceMillis)).start();
            }
        }
    }

    /**
     * One bubble; text and sub text are StringBuilders so streamed pieces can be appended in
     * place.
     */
    private class MessageItem {
        boolean incoming;
        StringBuilder text = new StringBuilder();
        StringBuilder subText = new StringBuilder();
        ContentType type;
        MicrophoneView microphoneView;
        int styleIndex;
        Drawable icon;
        /**
         * Sample chunks waiting for a bound microphone view, guarded by their own lock.
         */
        final LinkedList<short[]> pendingSamples = new LinkedList<>();

        /**
         * Replaces the text; null or empty leaves it empty.
         */
        void setText(String text) {
            this.text.setLength(0);
            if (!TextUtils.isEmpty(text)) {
                this.text.append(text);
            }
        }

        void setSubText(String text) {
            this.subText.setLength(0);
            if (!TextUtils.isEmpty(text)) {
                this.subText.append(text);
            }
        }

        void addSamples(short[] samples) {
            synchronized (pendingSamples) {
                pendingSamples.offer(samples);
            }
            scheduleFlush();
        }

        void scheduleFlush() {
            // Through the post override this flushes at once on the main thread and queues
            // otherwise.
            TerminalScreenView.this.post(this::flushSamples);
        }

        private void flushSamples() {
            // Without a bound microphone view the chunks stay queued until a later flush after
            // getView binds one.
            if (microphoneView != null) {
                synchronized (pendingSamples) {
                    for (short[] samples : pendingSamples) {
                        microphoneView.onAudioFrame(samples, 0, samples.length);
                    }
                    pendingSamples.clear();
                }
            }
        }

        void appendSubText(String text) {
            if (!TextUtils.isEmpty(text)) {
                this.subText.append(text);
            }
        }

        void appendText(String text) {
            if (!TextUtils.isEmpty(text)) {
                this.text.append(text);
            }
        }
    }
}
