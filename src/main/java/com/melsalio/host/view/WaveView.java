/*
 * Draws two sine waves, a lower one behind and a taller one in front, across the view's width,
 * clipped to a centred circle in CIRCLE mode, then an optional border on top. The setters store a
 * value and call invalidate so the next onDraw uses it. setShowWave does not invalidate, so
 * turning the waves on or off appears at the next redraw. setWaveShiftRatio redraws only when the
 * value changes.
 */
package com.melsalio.host.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two sine waves, one behind the other, drawn while the hold-to-talk button is held. The wave
 * moves by one period as waveShiftRatio goes from 0 to 1 (InputGroupView animates it while the
 * input is loud).
 */
public class WaveView extends View {

    public enum ShapeType {
        CIRCLE, SQUARE
    }

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private ShapeType shapeType = ShapeType.CIRCLE;
    private int behindWaveColor = 0xFF29B6F6;
    private int frontWaveColor = 0xFF64DD17;
    private boolean showWave;
    /**
     * Added to each point's fraction of the width, so only its fractional part matters: 0.5 and
     * 1.5 both move the waves by half a period.
     */
    private float waveShiftRatio;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorder(int width, int color) {
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        invalidate();
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        this.behindWaveColor = behindWaveColor;
        this.frontWaveColor = frontWaveColor;
        invalidate();
    }

    public void setWaveStroke(int width) {
        wavePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
    }

    public boolean isShowWave() {
        return showWave;
    }

    public float getWaveShiftRatio() {
        return waveShiftRatio;
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        // Skips the redraw when an animator sets the same value again.
        if (this.waveShiftRatio != waveShiftRatio) {
            this.waveShiftRatio = waveShiftRatio;
            invalidate();
        }
    }

    private void drawWave(Canvas canvas, int color, float amplitude, float phase) {
        int width = getWidth();
        float middle = getHeight() / 2.f;
        path.reset();
        // Points are 4 px apart and x never passes width, so for a width of 102 the last point is
        // at 100 and the line stops up to 3 px short of the right edge.
        for (int x = 0; x <= width; x += 4) {
            // One full period spans the width. With no shift, phase 0.25 and x at half the width,
            // the angle is 2π·0.75 and sin is -1, so y sits one amplitude above the middle (y
            // grows downward).
            double angle = 2 * Math.PI * ((double) x / width + waveShiftRatio + phase);
            float y = middle + (float) (amplitude * Math.sin(angle));
            if (x == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        wavePaint.setColor(color);
        canvas.drawPath(path, wavePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Besides skipping hidden waves, a zero width here would make x / width divide by zero in
        // drawWave.
        if (!showWave || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The clip is undone before the border is drawn, so the border's stroke is not cut by the
        // circle.
        int saveCount = canvas.save();
        if (ShapeType.CIRCLE == shapeType) {
            path.reset();
            path.addCircle(getWidth() / 2.f, getHeight() / 2.f,
                    Math.min(getWidth(), getHeight()) / 2.f, Path.Direction.CW);
            canvas.clipPath(path);
        }
        // The behind wave is drawn first so the front wave paints over it. For a height of 100 the
        // amplitudes are 18 and 30 px, and the front wave spans y 20 to 80.
        drawWave(canvas, behindWaveColor, getHeight() * 0.18f, 0.25f);
        drawWave(canvas, frontWaveColor, getHeight() * 0.3f, 0);
        canvas.restoreToCount(saveCount);
        if (borderPaint.getStrokeWidth() > 0) {
            // A stroke is centred on its outline, so moving the outline in by half the width keeps
            // the border inside the view: with width 4 the circle's radius is min(w, h)/2 − 2.
            float inset = borderPaint.getStrokeWidth() / 2;
            if (ShapeType.CIRCLE == shapeType) {
                canvas.drawCircle(getWidth() / 2.f, getHeight() / 2.f,
                        Math.min(getWidth(), getHeight()) / 2.f - inset, borderPaint);
            } else {
                canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, borderPaint);
            }
        }
    }
}
