/*
 * A gradient drawable whose padding is whatever setPadding last stored, defaulting to zero.
 */
package com.melsalio.host.view;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

public class PaddedDrawable extends GradientDrawable {
    private final Rect paddings = new Rect(0, 0, 0, 0);

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(paddings);
        // Returning true tells callers this drawable has padding, even when all four sides are
        // zero.
        return true;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        paddings.set(left, top, right, bottom);
    }
}
