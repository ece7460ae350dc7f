/*
 * Text view that, while keepGrowUp is on, never reports a measured size smaller than the largest
 * measured since the last reset. Changing text can therefore widen or heighten it but not shrink
 * it, with width and height tracked independently.
 */
package com.melsalio.host.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * 只增大的Text View
 */
public class GrowUpTextView extends AppCompatTextView {
    private volatile boolean keepGrowUp;
    private int maxWidth;
    private int maxHeight;

    public GrowUpTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GrowUpTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Zeroing the stored maximum lets the next measurement become the new one; it does not request
     * a layout itself.
     */
    public void reset() {
        maxWidth = 0;
        maxHeight = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // First call the superclass for generic text computation
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: after measuring 120×40, text that measures 80×50 is reported as 120×50, and the
        // stored maximum becomes 120×50.
        if (keepGrowUp) {
            // Keep the largest size measured so far
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            boolean needSetMeasuredDimension = false;
            if (maxWidth > width) {
                needSetMeasuredDimension = true;
            } else {
                maxWidth = width;
            }
            if (maxHeight > height) {
                needSetMeasuredDimension = true;
            } else {
                maxHeight = height;
            }
            if (needSetMeasuredDimension) {
                setMeasuredDimension(maxWidth, maxHeight);
            }
        }
    }

    public void setKeepGrowUp(boolean keepGrowUp) {
        this.keepGrowUp = keepGrowUp;
    }
}
