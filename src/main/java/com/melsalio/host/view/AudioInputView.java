package com.melsalio.host.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Hold-to-talk panel: shows the recognised text and its translation while the voice button is
 * held, and turns red while the finger is outside the button (the input will be dropped). Its
 * setters may be called from any thread.
 */
public class AudioInputView extends LinearLayout {

    private static final int COLOR_NORMAL = 0xE0263238;
    private static final int COLOR_CANCEL = 0xE0B71C1C;

    private final TextView sourceView;
    private final TextView translationView;

    public AudioInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(COLOR_NORMAL);
        // 16 dp in pixels, rounded; at density 2.75 this is 44 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        sourceView = addLine(context, 24, Color.WHITE);
        translationView = addLine(context, 18, 0xFFB2EBF2);
    }

    private TextView addLine(Context context, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * The translation line is hidden when it is empty.
     */
    public void setText(String source, String translation) {
        // Every setter posts to the view's thread, so any thread may call it and changes apply in
        // the order they were posted.
        post(() -> {
            sourceView.setText(source);
            translationView.setText(translation);
            translationView.setVisibility(TextUtils.isEmpty(translation) ? GONE : VISIBLE);
        });
    }

    public void setCancelState(boolean cancel) {
        // Red while the finger is outside the button; the normal colour again once it is back
        // inside.
        post(() -> setBackgroundColor(cancel ? COLOR_CANCEL : COLOR_NORMAL));
    }

    /**
     * Shows an empty panel in the normal state, or hides it.
     */
    public void show(boolean show) {
        post(() -> {
            // Clears the last hold's text and colour before showing, so old words never appear in
            // a new hold.
            if (show) {
                sourceView.setText("");
                translationView.setText("");
                translationView.setVisibility(GONE);
                setBackgroundColor(COLOR_NORMAL);
            }
            setVisibility(show ? VISIBLE : GONE);
        });
    }
}
