/*
 * Draws and edits a rectangular region on a fixed 419 by 138 logical canvas that is scaled to the
 * view's width, with a 65 unit wide dial area at the right edge. The region is kept as margins
 * from the frame; updateRegion turns the margins into regionRect, and touches change regionRect
 * directly through one of four edge handles or by dragging the inside. On release regionRect is
 * turned back into margins, clamped at zero, and reported to the listener with the dial width
 * taken off the right margin when the dial is shown. hitTestHandle depends on scale, which is only
 * set in onDraw, so it stays 1 until the first draw.
 */
package com.melsalio.host.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import com.melsalio.host.R;

public class DisplayRegionSonyView extends AppCompatTextView {

    /**
     * Shared by every stroke and bitmap in onDraw; each change of color, width, cap or dash is set
     * back to green, width 2, square cap and no dash before the next part is drawn.
     */
    private final Paint paint;
    private Bitmap handleBitmap, handlePressedBitmap;
    /**
     * View pixels per logical unit, width divided by 419; for example a 838 pixel wide view gives
     * 2.
     */
    private float scale = 1;
    /**
     * Touch-down position in view pixels, the origin of every move delta in the same gesture.
     */
    private int downX, downY;
    /* 表示触摸了某个手柄 */
    private int activeHandle;
    /**
     * Copy of regionRect taken at touch-down; each move is computed from this copy and the total
     * delta, so deltas never add up from step to step.
     */
    private Rect dragStartRect;
    /**
     * Margins from the logical frame; the right margin includes the 65 unit dial width whenever
     * the dial is shown.
     */
    private Rect margins = new Rect(10, 10, 10, 10);
    private Rect regionRect;
    private final DashPathEffect dashEffect;
    private final Path guidePath;
    private final Paint dialPaint;
    private boolean showDial;
    /**
     * A 65 by 65 square from x 354 to 419 and y 36 to 101, so it fills the area right of the guide
     * line.
     */
    private final Rect dialRect;

    private MarginChangeListener marginListener;

    public DisplayRegionSonyView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public DisplayRegionSonyView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(0xff00dc00);
        this.paint.setStrokeWidth(2);
        this.paint.setStrokeCap(Paint.Cap.SQUARE);
        this.paint.setStyle(Paint.Style.STROKE);

        this.handleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.border_point);
        // Each handle is shrunk to a third of its decoded width and made square at that size.
        int w = this.handleBitmap.getWidth() / 3;
        this.handleBitmap = Bitmap.createScaledBitmap(this.handleBitmap, w, w, false);

        this.handlePressedBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.border_point_touch);
        w = this.handlePressedBitmap.getWidth() / 3;
        this.handlePressedBitmap = Bitmap.createScaledBitmap(this.handlePressedBitmap, w, w, false);

        this.dashEffect = new DashPathEffect(new float[]{4, 4}, 0);

        /* 旋钮区域的分隔虚线 */
        this.guidePath = new Path();
        // A vertical line at x 354, which is 419 minus the 65 unit dial width, over the full 138
        // unit height.
        this.guidePath.moveTo(354, 0);
        this.guidePath.lineTo(354, 138);

        this.dialPaint = new Paint();
        this.dialPaint.setAntiAlias(true);
        this.dialPaint.setDither(true);
        this.dialPaint.setStyle(Paint.Style.STROKE);
        this.dialPaint.setStrokeCap(Paint.Cap.ROUND);

        this.dialPaint.setColor(Color.WHITE);
        this.dialPaint.setStrokeWidth(2);

        this.dialRect = new Rect(354, 36, 419, 101);

        // Right margin 32 plus the dial width gives 97, so the region starts as left 33, top 10,
        // right 419 - 1 - 97 = 321, bottom 138 - 1 - 9 = 128.
        this.setMargins(32, 9, 32, 9, true);
        this.updateRegion();
    }

    /**
     * Builds each handle's box in logical units, centered on an edge midpoint and sized like the
     * handle bitmap, then scales it to view pixels to test the touch. Example: scale 2, a 20 unit
     * handle, left edge 33 and center y 69 give a left box of 46 to 86 by 118 to 158 pixels. The
     * edges are tested in order left, top, right, bottom, then the inside shrunk by half a handle,
     * and the first match wins.
     */
    private int hitTestHandle(int curX, int curY) {

        RectF leftHandleRect = new RectF(
                (regionRect.left - handleBitmap.getWidth() / 2f) * scale,
                (regionRect.centerY() - handleBitmap.getHeight() / 2f) * scale,
                (regionRect.left - handleBitmap.getWidth() / 2f + handleBitmap.getWidth()) * scale,
                (regionRect.centerY() - handleBitmap.getHeight() / 2f + handleBitmap.getHeight()) * scale
        );
        if (leftHandleRect.contains(curX, curY)) {
            return 1;
        }
        RectF topHandleRect = new RectF(
                (regionRect.centerX() - handleBitmap.getWidth() / 2f) * scale,
                (regionRect.top - handleBitmap.getHeight() / 2f) * scale,
                (regionRect.centerX() - handleBitmap.getWidth() / 2f + handleBitmap.getWidth()) * scale,
                (regionRect.top - handleBitmap.getHeight() / 2f + handleBitmap.getHeight()) * scale
        );

        if (topHandleRect.contains(curX, curY)) {
            return 2;
        }
        RectF rightHandleRect = new RectF(
                (regionRect.right - handleBitmap.getWidth() / 2f) * scale,
                (regionRect.centerY() - handleBitmap.getHeight() / 2f) * scale,
                (regionRect.right - handleBitmap.getWidth() / 2f + handleBitmap.getWidth()) * scale,
                (regionRect.centerY() - handleBitmap.getHeight() / 2f + handleBitmap.getHeight()) * scale
        );
        if (rightHandleRect.contains(curX, curY)) {
            return 3;
        }
        RectF bottomHandleRect = new RectF(
                (regionRect.centerX() - handleBitmap.getWidth() / 2f) * scale,
                (regionRect.bottom - handleBitmap.getHeight() / 2f) * scale,
                (regionRect.centerX() - handleBitmap.getWidth() / 2f + handleBitmap.getWidth()) * scale,
                (regionRect.bottom - handleBitmap.getHeight() / 2f + handleBitmap.getHeight()) * scale
        );
        if (bottomHandleRect.contains(curX, curY)) {
            return 4;
        }

        float x = regionRect.left + handleBitmap.getWidth() / 2f;
        float y = regionRect.top + handleBitmap.getHeight() / 2f;
        RectF center = new RectF(
                x * scale,
                y * scale,
                (regionRect.right - handleBitmap.getWidth() / 2f) * scale,
                (regionRect.bottom - handleBitmap.getHeight() / 2f) * scale);
        if (center.contains(curX, curY)) {

            return 10;
        }

        return 0;
    }

    /**
     * The dial is shown whenever the right margin is wide enough to hold it, and the region sits 1
     * unit inside the frame plus the margins.
     */
    private void updateRegion() {

        this.showDial = this.margins.right >= 65;

        int left = 1 + this.margins.left;
        int top = 1 + this.margins.top;
        int right = 419 - 1 - this.margins.right;
        int bottom = 138 - 1 - this.margins.bottom;
        this.regionRect = new Rect(left, top, right, bottom);
    }

    /**
     * right is the margin without the dial; the dial width is added when showDial is true.
     * updateRegion then sets showDial again from the stored right margin, so a right margin of 65
     * or more gives a shown dial even when false is passed.
     */
    public void setMargins(int left, int top, int right, int bottom, boolean showDial) {
        this.showDial = showDial;
        //添加旋钮部分大小
        this.margins = new Rect(left, top, this.showDial ? (right + 65) : right, bottom);
        this.updateRegion();
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both axes use the width-based scale, so the 138 unit height is drawn at the same ratio
        // as the width.
        scale = getWidth() / 419f;
        int saveCount = canvas.save();
        canvas.scale(scale, scale);
        // The edge being dragged is drawn red and the rest green; a drag of the inside draws all
        // four red, and no active handle draws all green.
        switch (this.activeHandle) {
            default:
                canvas.drawLine(regionRect.left, regionRect.top, regionRect.left, regionRect.bottom, this.paint);
                canvas.drawLine(regionRect.left, regionRect.top, regionRect.right, regionRect.top, this.paint);
                canvas.drawLine(regionRect.right, regionRect.top, regionRect.right, regionRect.bottom, this.paint);
                canvas.drawLine(regionRect.left, regionRect.bottom, regionRect.right, regionRect.bottom, this.paint);
                break;

            case 1:
                canvas.drawLine(regionRect.left, regionRect.top, regionRect.right, regionRect.top, this.paint);
                canvas.drawLine(regionRect.right, regionRect.top, regionRect.right, regionRect.bottom, this.paint);
                canvas.drawLine(regionRect.left, regionRect.bottom, regionRect.right, regionRect.bottom, this.paint);
                this.paint.setColor(0xffd81e06);
                canvas.drawLine(regionRect.left, regionRect.top, regionRect.left, regionRect.bottom, this.paint);
                this.paint.setColor(0xff00dc00);
                break;
            case 2:
                canvas.drawLine(regionRect.left, regionRect.top, regionRect.left, regionRect.bottom, this.paint);
                canvas.drawLine(regionRect.right, regionRect.top, regionRect.right, regionRect.bottom, this.paint);
                canvas.drawLine(regionRect.left, regionRect.bottom, regionRect.right, regionRect.bottom, this.paint);
                this.paint.setColor(0xffd81e06);
                canvas.drawLine(regionRect.left, regionRect.top, regionRect.right, regionRect.top, this.paint);
                this.paint.setColor(0xff00dc00);
                break;
            case 3:
                canvas.drawLine(regionRect.left, regionRect.top, regionRect.left, regionRect.bottom, this.paint);
                canvas.drawLine(regionRect.left, regionRect.top, regionRect.right, regionRect.top, this.paint);
                canvas.drawLine(regionRect.left, regionRect.bottom, regionRect.right, regionRect.bottom, this.paint);
                this.paint.setColor(0xffd81e06);

                canvas.drawLine(regionRect.right, regionRect.top, regionRect.right, regionRect.bottom, this.paint);
                this.paint.setColor(0xff00dc00);
                break;
            case 4:
                canvas.drawLine(regionRect.left, regionRect.top, regionRect.left, regionRect.bottom, this.paint);
                canvas.drawLine(regionRect.left, regionRect.top, regionRect.right, regionRect.top, this.paint);
                canvas.drawLine(regionRect.right, regionRect.top, regionRect.right, regionRect.bottom, this.paint);
                this.paint.setColor(0xffd81e06);

                canvas.drawLine(regionRect.left, regionRect.bottom, regionRect.right, regionRect.bottom, this.paint);
                this.paint.setColor(0xff00dc00);
                break;
            case 10:
                this.paint.setColor(0xffd81e06);
                canvas.drawLine(regionRect.left, regionRect.top, regionRect.left, regionRect.bottom, this.paint);
                canvas.drawLine(regionRect.left, regionRect.top, regionRect.right, regionRect.top, this.paint);
                canvas.drawLine(regionRect.right, regionRect.top, regionRect.right, regionRect.bottom, this.paint);
                canvas.drawLine(regionRect.left, regionRect.bottom, regionRect.right, regionRect.bottom, this.paint);
                this.paint.setColor(0xff00dc00);
                break;
        }

        // The dashed guide line is green while the dial is shown and gray otherwise.
        this.paint.setColor(this.showDial ? 0xff66bb6a : Color.GRAY);
        this.paint.setStrokeWidth(1);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setPathEffect(this.dashEffect);
        canvas.drawPath(this.guidePath, this.paint);
        this.paint.setColor(0xff00dc00);
        this.paint.setStrokeWidth(2);
        this.paint.setStrokeCap(Paint.Cap.SQUARE);
        this.paint.setPathEffect(null);
        if (this.showDial) {

            int dialSaveCount = canvas.save();
            // For the 65 unit dial: offset int(6.5) = 6, center (386, 68), radius (65 - 12) / 2 =
            // 26 and indicator length int(1.95) = 1.
            int dialWidthOffset = (int) (this.dialRect.width() * 0.1);
            int x = this.dialRect.centerX();
            int y = this.dialRect.centerY();
            int radius = (this.dialRect.width() - dialWidthOffset - dialWidthOffset) / 2;
            int indicatorLen = (int) (this.dialRect.width() * 0.03);
            //画出放大的弧线
            canvas.drawArc(x - radius, y - radius, x + radius, y + radius, 130, 161, false, this.dialPaint);
            //画出缩小的弧线
            canvas.drawArc(x - radius, y - radius, x + radius, y + radius, 309, 101, false, this.dialPaint);
            //旋转指定角度，将画布上的东西全部转过一个角度
            canvas.rotate(300, x, y);

            //画出指针线
            canvas.drawLine(x, y, x + radius + indicatorLen, y, this.dialPaint);
            //将画布旋转回原来位置，每一次旋转都是基于前面一次旋转的结果
            canvas.rotate(-300, x, y);
            //画出中心圆点
            this.dialPaint.setStyle(Paint.Style.FILL);
            // paint's stroke width was just set back to 2, so the center dot has radius 4.
            canvas.drawCircle(x, y, this.paint.getStrokeWidth() * 2, this.dialPaint);
            this.dialPaint.setStyle(Paint.Style.STROKE);
            canvas.restoreToCount(dialSaveCount);
        }

        // Handles are drawn last so they sit on top of the lines and the dial; only the touched
        // handle uses the pressed bitmap, and an inside drag shows none pressed.
        canvas.drawBitmap(this.activeHandle == 1 ? this.handlePressedBitmap : this.handleBitmap, regionRect.left - handleBitmap.getWidth() / 2f,
                regionRect.centerY() - handleBitmap.getHeight() / 2f, this.paint);
        canvas.drawBitmap(this.activeHandle == 2 ? this.handlePressedBitmap : this.handleBitmap, regionRect.centerX() - handleBitmap.getWidth() / 2f,
                regionRect.top - handleBitmap.getHeight() / 2f, this.paint);
        canvas.drawBitmap(this.activeHandle == 3 ? this.handlePressedBitmap : this.handleBitmap, regionRect.right - handleBitmap.getWidth() / 2f,
                regionRect.centerY() - handleBitmap.getHeight() / 2f, this.paint);
        canvas.drawBitmap(this.activeHandle == 4 ? this.handlePressedBitmap : this.handleBitmap, regionRect.centerX() - handleBitmap.getWidth() / 2f,
                regionRect.bottom - handleBitmap.getHeight() / 2f, this.paint);

        // Undoes the scale so later drawing on this canvas is in view pixels again.
        canvas.restoreToCount(saveCount);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = (int) event.getX();
                this.downY = (int) event.getY();
                // The snapshot must be a copy, since moves write straight into regionRect.
                this.dragStartRect = new Rect(this.regionRect);

                this.activeHandle = hitTestHandle(this.downX, this.downY);

                this.invalidate();
                break;

            case MotionEvent.ACTION_MOVE: {
                if (this.activeHandle == 0)
                    break;

                // Deltas are converted to logical units and truncated toward zero.
                int deltaX = (int) ((event.getX() - this.downX) / scale);
                int deltaY = (int) ((event.getY() - this.downY) / scale);

                if (this.activeHandle == 1) {
                    // The left edge stays at least 1 and at least 200 units left of the starting
                    // right edge. Example: with left 33 and right 321, a delta of -17 clamps to 1
                    // and a delta of +100 clamps to 121.
                    int newLeft = this.dragStartRect.left + deltaX;
                    final int maxLeft = this.dragStartRect.right;
                    if (newLeft < 1)
                        newLeft = 1;
                    else if (newLeft + 200 > maxLeft)
                        newLeft = maxLeft - 200;
                    this.regionRect.left = newLeft;
                } else if (this.activeHandle == 2) {
                    // The top edge stays at least 1 and at least 60 units above the starting
                    // bottom edge.
                    int newTop = this.dragStartRect.top + deltaY;
                    final int maxTop = this.dragStartRect.bottom;
                    if (newTop < 1)
                        newTop = 1;
                    else if (newTop + 60 > maxTop)
                        newTop = maxTop - 60;
                    this.regionRect.top = newTop;
                } else if (this.activeHandle == 3) {
                    // The right edge stays at most 418 and at least 200 units right of the
                    // starting left edge.
                    int newRight = this.dragStartRect.right + deltaX;
                    int maxRight = 419 - 1;
                    final int minRight = this.dragStartRect.left;
                    if (newRight > maxRight)
                        newRight = maxRight;
                    else if (newRight - 200 < minRight)
                        newRight = minRight + 200;
                    this.regionRect.right = newRight;
                } else if (this.activeHandle == 4) {
                    // The bottom edge stays at most 137 and at least 60 units below the starting
                    // top edge.
                    int newBottom = this.dragStartRect.bottom + deltaY;
                    final int maxBottom = 138 - 1;
                    final int minBottom = this.dragStartRect.top;
                    if (newBottom > maxBottom)
                        newBottom = maxBottom;
                    else if (newBottom - 60 < minBottom)
                        newBottom = minBottom + 60;
                    this.regionRect.bottom = newBottom;
                } else if (this.activeHandle == 10) {
                    // Moving the inside keeps the starting width and height and clamps the region
                    // inside 1 to 418 by 1 to 137.
                    int newLeft = this.dragStartRect.left + deltaX;
                    int newTop = this.dragStartRect.top + deltaY;
                    int width = this.dragStartRect.width();
                    int height = this.dragStartRect.height();

                    int maxRight = 419 - 1;
                    int maxBottom = 138 - 1;
                    if (newLeft < 1)
                        newLeft = 1;
                    else if (newLeft + width > maxRight)
                        newLeft = maxRight - width;

                    if (newTop < 1)
                        newTop = 1;
                    else if (newTop + height > maxBottom)
                        newTop = maxBottom - height;
                    this.regionRect.left = newLeft;
                    this.regionRect.right = newLeft + width;
                    this.regionRect.top = newTop;
                    this.regionRect.bottom = newTop + height;
                }
                invalidate();
                // 动态显示或隐藏圆形旋钮
                this.showDial = (419 - this.regionRect.right - 1) >= 65;

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                this.activeHandle = 0;

                // Turns the region back into margins; for example a right edge of 321 gives 419 -
                // 321 - 1 = 97, which holds the dial, so the listener gets 97 - 65 = 32.
                int left = this.regionRect.left - 1;
                int top = this.regionRect.top - 1;
                int right = 419 - this.regionRect.right - 1;
                int bottom = 138 - this.regionRect.bottom - 1;

                if (left < 0)
                    left = 0;
                if (top < 0)
                    top = 0;
                if (right < 0)
                    right = 0;
                if (bottom < 0)
                    bottom = 0;
                this.margins = new Rect(left, top, right, bottom);

                this.showDial = right >= 65;

                // Rebuilds regionRect from the clamped margins, so regionRect always matches what
                // the listener is told.
                this.updateRegion();
                this.invalidate();
                if (this.marginListener != null)
                    this.marginListener.onMarginChanged(left, top, this.showDial ? (right - 65) : right, bottom, this.showDial);
                break;
            }

        }

        // Always consumes the event, so the view keeps getting the move and release events of
        // every gesture.
        return true;
    }

    public void setMarginChangeListener(MarginChangeListener listener) {
        this.marginListener = listener;
    }

    /**
     * Values are in logical units of the 419 by 138 frame, with the dial width already taken off
     * the right margin, the same form that setMargins accepts.
     */
    public interface MarginChangeListener {
        void onMarginChanged(int left, int top, int right, int bottom, boolean showDial);
    }
}
