package com.melsalio.host.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.FullscreenPromptBackground;

/**
 * Fills the whole display with a dark translucent layer whose strength follows the value passed to
 * update.
 */
public class ScreenDimOverlay extends FullscreenPromptBackground {
    private final Paint paint;
    private final RectF bounds;

    public ScreenDimOverlay() {
        bounds = new RectF();
        paint = new Paint();
        paint.setColor(0xCC212121);
    }

    @Override
    public void draw(Canvas canvas) {
        // The dim rectangle is drawn before super.draw so anything the base class draws stays on top
        // of it.
        canvas.drawRect(bounds, paint);
        super.draw(canvas);
    }

    @Override
    public void prepare(PromptOptions options, boolean clipToBounds, Rect clipBounds) {
        super.prepare(options, clipToBounds, clipBounds);
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Uses the full system display size rather than the clip bounds, so the dim covers the
        // whole screen even where they are smaller.
        this.bounds.set(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public void update(PromptOptions options, float revealModifier, float alphaModifier) {
        super.update(options, revealModifier, alphaModifier);
        // Alpha scales linearly with alphaModifier: 1.0 gives 200 of 255, 0.5 gives 100; values
        // above about 1.27 exceed 255.
        paint.setAlpha((int) (alphaModifier * 200));
    }
}
