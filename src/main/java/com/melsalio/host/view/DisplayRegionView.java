/*
 * Shows and edits a rectangular display region inside a fixed 1280×720 design space, drawn scaled
 * to the view's width. Margins passed to setMargins are turned into the region by updateRegion.
 * onTouchEvent uses hitTest to pick an edge handle or the whole rectangle, drags it within clamps,
 * and on release turns the region back into margins and reports them to the MarginChangeListener.
 * A right margin of at least 180 counts as extended, which reserves the 180-wide strip past the
 * dashed divider at x=1100 for a side panel drawn by onDraw. The shared scale field is set only in
 * onDraw, so touch mapping is 1:1 until the first draw.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.melsalio.host.R;

/**
 * 显示区域预览
 */
public class DisplayRegionView extends AppCompatTextView {
    /**
     * 虚线path
     */
    private final Path dividerPath;
    /**
     * 侧栏矩形
     */
    private final Rect sidePanelRect;
    /**
     * path虚线dash
     */
    private final DashPathEffect dashEffect;
    /**
     * 边界画笔
     */
    private final Paint borderPaint = new Paint();
    /**
     * 拖拽点箭头
     */
    private final Bitmap handleBitmap;
    /**
     * 拖拽点箭头(touch状态)
     */
    private final Bitmap handleTouchBitmap;
    /**
     * 侧边栏画笔
     */
    private final Paint arcPaint;
    /**
     * 缩放比例
     */
    private float scale = 1f;
    /**
     * 显示区域
     */
    private Rect region;
    /**
     * 边距
     */
    private Rect margins = new Rect(32, 32, 32, 32);
    /**
     * 触摸移动前起点
     */
    private int touchStartX;
    /**
     * 触摸移动前起点
     */
    private int touchStartY;
    /**
     * 触摸移动前区域
     */
    private Rect regionAtDragStart;
    /**
     * 拖拽点:0-无 1-左侧 2-上方 3-右侧 4-底方 10-整体
     */
    private int dragHandle;
    /**
     * 已延长
     */
    private boolean extended;
    /**
     * 边距改变事件
     */
    private MarginChangeListener marginChangeListener;

    public DisplayRegionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayRegionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(0xffffeb3b);
        borderPaint.setStrokeWidth(8);
        borderPaint.setStrokeCap(Paint.Cap.SQUARE);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Handles are placed in design units using the normal bitmap's size, and hitTest also uses
        // that size, so the touched bitmap is positioned as if it had the same dimensions.
        handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.border_point);
        handleTouchBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.border_point_touch);
        // borderPaint also draws the dashed divider and the handles, so onDraw must restore the
        // default yellow, 8-unit, square-cap, no-dash state after each use.
        dashEffect = new DashPathEffect(new float[]{16, 16}, 0);
        // divider
        dividerPath = new Path();
        // The divider spans the full 720 height at x=1100, which is 1280 minus the 180-unit
        // side-panel width that the extended state adds to the right margin.
        dividerPath.moveTo(1100, 0);
        dividerPath.lineTo(1100, 720);
        // arc
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setDither(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xffffffff);
        arcPaint.setStrokeWidth(6f);
        // side panel rect
        sidePanelRect = new Rect(1100, 270, 1280, 450);
        // margins
        setMargins(32, 9, 32, 9, true);
        // region
        updateRegion();
    }

    /**
     * touch位置命中拖拽点
     *
     * @param touchX x
     * @param touchY y
     * @return 拖拽点:1-左侧 2-上方 3-右侧 4-底方 10-区域内 0-未命中
     */
    private int hitTest(int touchX, int touchY) {
        // Each handle's hit box has the bitmap's size in design units and is centred on an edge
        // midpoint, because width minus half width equals half width. The box is then multiplied
        // by scale so it can be compared with raw view-pixel touch coordinates.
        float hitWidth = handleBitmap.getWidth();
        float hitHeight = handleBitmap.getHeight();
        float hitHalfWidth = hitWidth / 2f;
        float hitHalfHeight = hitHeight / 2f;
        RectF hitRect = new RectF((region.left - hitHalfWidth) * scale, (region.centerY() - hitHalfHeight) * scale, (region.left + hitWidth - hitHalfWidth) * scale, (region.centerY() + hitHeight - hitHalfHeight) * scale);
        // Checks run left, top, right, bottom, then interior, so where a handle box overlaps
        // another handle or the interior, the earlier check wins.
        if (hitRect.contains(touchX, touchY)) {
            return 1;
        }
        hitRect.set((region.centerX() - hitHalfWidth) * scale, (region.top - hitHalfHeight) * scale, (region.centerX() + hitWidth - hitHalfWidth) * scale, (region.top + hitHeight - hitHalfHeight) * scale);
        if (hitRect.contains(touchX, touchY)) {
            return 2;
        }
        hitRect.set((region.right - hitHalfWidth) * scale, (region.centerY() - hitHalfHeight) * scale, (region.right + hitWidth - hitHalfWidth) * scale, (region.centerY() + hitHeight - hitHalfHeight) * scale);
        if (hitRect.contains(touchX, touchY)) {
            return 3;
        }
        hitRect.set((region.centerX() - hitHalfWidth) * scale, (region.bottom - hitHalfHeight) * scale, (region.centerX() + hitWidth - hitHalfWidth) * scale, (region.bottom + hitHeight - hitHalfHeight) * scale);
        if (hitRect.contains(touchX, touchY)) {
            return 4;
        }
        // The interior box is the region shrunk by half a handle on each side. A press near an
        // edge line but outside any handle box therefore falls through and returns 0.
        hitRect.set((region.left + hitHalfWidth) * scale, (region.top + hitHalfHeight) * scale, (region.right - hitHalfWidth) * scale, (region.bottom - hitHalfHeight) * scale);
        if (hitRect.contains(touchX, touchY)) {
            return 10;
        }
        return 0;
    }

    /**
     * 更新双方区域
     */
    private void updateRegion() {
        // The region is inset 4 units from each margin, half of the 8-unit border stroke, so the
        // stroke's outer edge lies on the margin. Example: the constructor's setMargins(32, 9, 32,
        // 9, true) stores margins (32, 9, 212, 9), which gives extended true and region (36, 13,
        // 1064, 707).
        extended = margins.right >= 180;
        region = new Rect(margins.left + 4, margins.top + 4, 1280 - margins.right - 4, 720 - margins.bottom - 4);
    }

    /**
     * 设置边距
     *
     * @param left     左
     * @param top      上
     * @param right    右
     * @param bottom   下
     * @param extended 侧边栏是否扩展
     */
    public void setMargins(int left, int top, int right, int bottom, boolean extended) {
        // When extended, the 180-unit panel width is added to the stored right margin, so callers
        // pass a right margin that excludes the panel, the same convention onMarginChanged
        // reports. updateRegion then recomputes extended from the stored margin, so a call with
        // extended false but right at least 180 still ends up extended.
        this.extended = extended;
        this.margins = new Rect(left, top, this.extended ? right + 180 : right, bottom);
        updateRegion();
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // scale
        scale = getWidth() / 1280f;
        // scale is recomputed from the current width on every draw, and onTouchEvent and hitTest
        // use it to convert between view pixels and design units. Everything below is drawn in
        // 1280×720 units.
        int saveCount = canvas.save();
        canvas.scale(scale, scale);
        // border
        switch (dragHandle) {
            // The edge matching dragHandle is drawn last in red so it covers the yellow edges at
            // the corners, and 10 paints all four edges red. Each branch resets the paint to
            // yellow because the same paint is reused below.
            case 10: {
                borderPaint.setColor(0xffd81e06);
                canvas.drawLine(region.left, region.top, region.left, region.bottom, borderPaint);
                canvas.drawLine(region.left, region.top, region.right, region.top, borderPaint);
                canvas.drawLine(region.right, region.top, region.right, region.bottom, borderPaint);
                canvas.drawLine(region.left, region.bottom, region.right, region.bottom, borderPaint);
                borderPaint.setColor(0xffffeb3b);
                break;
            }
            case 1: {
                canvas.drawLine(region.left, region.top, region.right, region.top, borderPaint);
                canvas.drawLine(region.right, region.top, region.right, region.bottom, borderPaint);
                canvas.drawLine(region.left, region.bottom, region.right, region.bottom, borderPaint);
                borderPaint.setColor(0xffd81e06);
                canvas.drawLine(region.left, region.top, region.left, region.bottom, borderPaint);
                borderPaint.setColor(0xffffeb3b);
                break;
            }
            case 2: {
                canvas.drawLine(region.left, region.top, region.left, region.bottom, borderPaint);
                canvas.drawLine(region.right, region.top, region.right, region.bottom, borderPaint);
                canvas.drawLine(region.left, region.bottom, region.right, region.bottom, borderPaint);
                borderPaint.setColor(0xffd81e06);
                canvas.drawLine(region.left, region.top, region.right, region.top, borderPaint);
                borderPaint.setColor(0xffffeb3b);
                break;
            }
            case 3: {
                canvas.drawLine(region.left, region.top, region.left, region.bottom, borderPaint);
                canvas.drawLine(region.left, region.top, region.right, region.top, borderPaint);
                canvas.drawLine(region.left, region.bottom, region.right, region.bottom, borderPaint);
                borderPaint.setColor(0xffd81e06);
                canvas.drawLine(region.right, region.top, region.right, region.bottom, borderPaint);
                borderPaint.setColor(0xffffeb3b);
                break;
            }
            case 4: {
                canvas.drawLine(region.left, region.top, region.left, region.bottom, borderPaint);
                canvas.drawLine(region.left, region.top, region.right, region.top, borderPaint);
                canvas.drawLine(region.right, region.top, region.right, region.bottom, borderPaint);
                borderPaint.setColor(0xffd81e06);
                canvas.drawLine(region.left, region.bottom, region.right, region.bottom, borderPaint);
                borderPaint.setColor(0xffffeb3b);
                break;
            }
            default: {
                canvas.drawLine(region.left, region.top, region.left, region.bottom, borderPaint);
                canvas.drawLine(region.left, region.top, region.right, region.top, borderPaint);
                canvas.drawLine(region.right, region.top, region.right, region.bottom, borderPaint);
                canvas.drawLine(region.left, region.bottom, region.right, region.bottom, borderPaint);
                break;
            }
        }
        // extend
        borderPaint.setColor(extended ? 0xff66bb6a : Color.GRAY);
        // The dashed divider is green while extended and gray otherwise. Because ACTION_MOVE
        // updates extended, the colour follows a drag live.
        borderPaint.setStrokeWidth(4);
        borderPaint.setStrokeCap(Paint.Cap.BUTT);
        borderPaint.setPathEffect(dashEffect);
        canvas.drawPath(dividerPath, borderPaint);
        // Restoring the default paint state here matters: the hub circle below takes its size from
        // borderPaint's stroke width, and the handle bitmaps are drawn with this paint.
        borderPaint.setColor(0xffffeb3b);
        borderPaint.setStrokeWidth(8);
        borderPaint.setStrokeCap(Paint.Cap.SQUARE);
        borderPaint.setPathEffect(null);
        // side panel
        if (extended) {
            // Worked values for the 180×180 side panel: padding 18, centre (1190, 360), radius
            // (180 − 36) / 2 = 72, and indicatorLen (int) 5.4 = 5.
            int panelSaveCount = canvas.save();
            int padding = (int) (sidePanelRect.width() * 0.1);
            int cx = sidePanelRect.centerX();
            int cy = sidePanelRect.centerY();
            int radius = (sidePanelRect.width() - padding - padding) / 2;
            int indicatorLen = (int) (sidePanelRect.width() * 0.03);
            // arc
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, 130, 161, false, arcPaint);
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, 309, 101, false, arcPaint);
            // Rotating about the centre lets the indicator be drawn as a plain horizontal line
            // from the centre to 5 units past the arc.
            canvas.rotate(300, cx, cy);
            canvas.drawLine(cx, cy, cx + radius + indicatorLen, cy, arcPaint);
            canvas.rotate(-300, cx, cy);
            // pointer
            arcPaint.setStyle(Paint.Style.FILL);
            // The hub radius is twice borderPaint's stroke width, which is 16 units only because
            // of the reset to 8 above. arcPaint is switched back to stroke afterwards so the next
            // draw's arcs are not filled.
            canvas.drawCircle(cx, cy, borderPaint.getStrokeWidth() * 2, arcPaint);
            arcPaint.setStyle(Paint.Style.STROKE);
            // restore
            canvas.restoreToCount(panelSaveCount);
        }
        // drag handles
        canvas.drawBitmap(dragHandle == 1 ? handleTouchBitmap : handleBitmap,
                region.left - handleBitmap.getWidth() / 2f,
                region.centerY() - handleBitmap.getHeight() / 2f,
                borderPaint);
        // As with the left handle, each handle uses the touched bitmap only while it is the one
        // being dragged. Handles are drawn after the border and panel so they sit on top.
        canvas.drawBitmap(dragHandle == 2 ? handleTouchBitmap : handleBitmap,
                region.centerX() - handleBitmap.getWidth() / 2f,
                region.top - handleBitmap.getHeight() / 2f,
                borderPaint);
        canvas.drawBitmap(dragHandle == 3 ? handleTouchBitmap : handleBitmap,
                region.right - handleBitmap.getWidth() / 2f,
                region.centerY() - handleBitmap.getHeight() / 2f,
                borderPaint);
        canvas.drawBitmap(dragHandle == 4 ? handleTouchBitmap : handleBitmap,
                region.centerX() - handleBitmap.getWidth() / 2f,
                region.bottom - handleBitmap.getHeight() / 2f,
                borderPaint);
        // restore
        canvas.restoreToCount(saveCount);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The press point and a copy of the region are kept so that every move is computed
                // from the gesture start rather than accumulated, which avoids drift from the int
                // casts.
                touchStartX = (int) event.getX();
                touchStartY = (int) event.getY();
                regionAtDragStart = new Rect(region);
                dragHandle = hitTest(touchStartX, touchStartY);
                // Redraws at once so the pressed edge turns red and its handle switches bitmap
                // before any movement.
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A press that hit nothing ignores moves but still consumes them, and extended is
                // left unchanged in that case.
                if (dragHandle == 0) {
                    return true;
                }
                // Deltas are converted from view pixels to design units by dividing by scale, then
                // truncated toward zero.
                int deltaX = (int) ((event.getX() - touchStartX) / scale);
                int deltaY = (int) ((event.getY() - touchStartY) / scale);
                // An edge drag clamps the moved edge to the 4-unit inset and keeps at least 640
                // units of width, or 360 of height, against the fixed opposite edge. Example: with
                // left 36 and right 1064, dragging left by +500 gives 536, and 536 + 640 > 1064,
                // so left becomes 424.
                if (dragHandle == 1) {
                    int rgLeft = regionAtDragStart.left + deltaX;
                    int rgRight = regionAtDragStart.right;
                    if (rgLeft < 4) {
                        rgLeft = 4;
                    } else if (rgLeft + 640 > rgRight) {
                        rgLeft = rgRight - 640;
                    }
                    region.left = rgLeft;
                    invalidate();
                } else if (dragHandle == 2) {
                    int rgTop = regionAtDragStart.top + deltaY;
                    int rgBottom = regionAtDragStart.bottom;
                    if (rgTop < 4) {
                        rgTop = 4;
                    } else if (rgTop + 360 > rgBottom) {
                        rgTop = rgBottom - 360;
                    }
                    region.top = rgTop;
                    invalidate();
                } else if (dragHandle == 3) {
                    int rgLeft = regionAtDragStart.left;
                    int rgRight = regionAtDragStart.right + deltaX;
                    if (rgRight > 1280 - 4) {
                        rgRight = 1280 - 4;
                    } else if (rgRight - 640 < rgLeft) {
                        rgRight = rgLeft + 640;
                    }
                    region.right = rgRight;
                    invalidate();
                } else if (dragHandle == 4) {
                    int rgTop = regionAtDragStart.top;
                    int rgBottom = regionAtDragStart.bottom + deltaY;
                    if (rgBottom > 720 - 4) {
                        rgBottom = 720 - 4;
                    } else if (rgBottom - 360 < rgTop) {
                        rgBottom = rgTop + 360;
                    }
                    region.bottom = rgBottom;
                    invalidate();
                } else if (dragHandle == 10) {
                    // Moving the whole region keeps the starting width and height and clamps its
                    // position so it stays within 4 to 1276 horizontally and 4 to 716 vertically.
                    int rgLeft = regionAtDragStart.left + deltaX;
                    int rgTop = regionAtDragStart.top + deltaY;
                    int rgWidth = regionAtDragStart.width();
                    int rgHeight = regionAtDragStart.height();
                    if (rgLeft < 4) {
                        rgLeft = 4;
                    } else if (rgLeft + rgWidth > 1280 - 4) {
                        rgLeft = (1280 - 4) - rgWidth;
                    }
                    if (rgTop < 4) {
                        rgTop = 4;
                    } else if (rgTop + rgHeight > 720 - 4) {
                        rgTop = (720 - 4) - rgHeight;
                    }
                    region.left = rgLeft;
                    region.right = rgLeft + rgWidth;
                    region.top = rgTop;
                    region.bottom = rgTop + rgHeight;
                    invalidate();
                }
                // extended is recomputed from the live right edge so the divider colour previews
                // the state the release will report.
                extended = (1280 - region.right - 4) >= 180;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // On release or cancel, the region is turned back into margins by removing the
                // 4-unit inset. An edge at the inset limit gives 0, and any negative result is
                // clamped to 0.
                dragHandle = 0;
                int left = region.left - 4;
                int top = region.top - 4;
                int right = 1280 - region.right - 4;
                int bottom = 720 - region.bottom - 4;
                if (left < 0) {
                    left = 0;
                }
                if (top < 0) {
                    top = 0;
                }
                if (right < 0) {
                    right = 0;
                }
                if (bottom < 0) {
                    bottom = 0;
                }
                margins = new Rect(left, top, right, bottom);
                // Example: region.right 1000 gives a right margin of 276, which is at least 180.
                // extended is therefore true, and the listener is told 96, the value setMargins
                // would turn back into 276.
                extended = right >= 180;
                // updateRegion rebuilds the region from these margins, which reproduces the
                // dragged rectangle whenever none of the clamps above applied.
                updateRegion();
                invalidate();
                if (marginChangeListener != null) {
                    marginChangeListener.onMarginChanged(left, top, extended ? right - 180 : right, bottom, extended);
                }
                break;
            }
        }
        // Always returning true makes the view consume ACTION_DOWN, so it keeps receiving the move
        // and up events of the gesture.
        return true;
    }

    /**
     * 设置边距改变事件
     *
     * @param marginChangeListener 边距改变事件
     */
    public void setMarginChangeListener(MarginChangeListener marginChangeListener) {
        this.marginChangeListener = marginChangeListener;
    }

    /**
     * 边距改变事件
     */
    public interface MarginChangeListener {
        /**
         * Margins are in design units, and when extended is true the 180-unit panel width has
         * already been removed from right.
         */
        void onMarginChanged(int left, int top, int right, int bottom, boolean extended);
    }
}
