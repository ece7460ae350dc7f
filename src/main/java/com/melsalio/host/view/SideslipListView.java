/*
 * Lets a list row slide left to reveal a hidden action area behind it, by moving the left margin
 * of the row's first child. Each row must be a ViewGroup whose child 0 is the content, with
 * LinearLayout.LayoutParams, and whose child 1 is the action area. onInterceptTouchEvent takes
 * over a gesture once it moves past a small slop. onTouchEvent then routes down, move and
 * up/cancel events to handlers that share the touched row, its content params and the open flag.
 * Releasing past half the slide distance animates the row open, anything less animates it shut,
 * and touching a different row first closes the open one.
 */
package com.melsalio.host.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;

@SuppressLint("ClickableViewAccessibility")
public class SideslipListView extends ListView {
    /**
     * Display width in pixels, given to each touched row's content so the action area starts past
     * the right edge; stays 0 if no window manager is returned.
     */
    private int screenWidth;
    /**
     * Action area width in pixels; 0 until the first row is touched, then measured once and reused
     * for every row.
     */
    private int slideDistance;
    /**
     * Row under the current gesture, and also the row that close() animates back.
     */
    private ViewGroup currentItem;
    private int downX, downY;
    private LinearLayout.LayoutParams contentParams;
    /**
     * True once a release has opened currentItem, until close() clears it.
     */
    private boolean opened;
    private boolean itemClickAllowed;
    /**
     * Only one open or close animation runs at a time; starting one cancels the previous.
     */
    private ValueAnimator animator;
    private LinearLayout.LayoutParams swipedParams;
    /**
     * Held in fields rather than locals so the cancel listener reads them at cancel time.
     */
    private View swipedView;

    public SideslipListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
        }
        slideDistance = 0;
    }

    /**
     * Both update listeners write the animated margin back through setLayoutParams so the content
     * view is laid out at its new offset.
     */
    private void onOpenAnimationUpdate(ValueAnimator animation) {
        swipedParams.leftMargin = (int) animation.getAnimatedValue();
        swipedView.setLayoutParams(swipedParams);
    }

    private void onCloseAnimationUpdate(ValueAnimator animation) {
        swipedParams.leftMargin = (int) animation.getAnimatedValue();
        swipedView.setLayoutParams(swipedParams);
    }

    private void onTouchDown(MotionEvent ev) {
        downX = (int) ev.getX();
        downY = (int) ev.getY();
        int touchPosition = pointToPosition(downX, downY);
        if (INVALID_POSITION == touchPosition) return;
        // getChildAt takes an index among visible children, so the adapter position is shifted:
        // position 12 with first visible 9 gives child 3.
        int index = touchPosition - getFirstVisiblePosition();
        if (opened) {
            ViewGroup touchedItem = (ViewGroup) getChildAt(index);
            // close() runs before currentItem is reassigned, so it animates the previously opened
            // row shut, not the newly touched one.
            if (currentItem != null && !currentItem.equals(touchedItem)) {
                close();
            }
        }
        currentItem = (ViewGroup) getChildAt(index);
        if (currentItem == null) return;
        // The width of the second child (the hidden action area) is the slide distance
        if (slideDistance == 0) {
            slideDistance = currentItem.getChildAt(1).getLayoutParams().width;
        }
        contentParams = (LinearLayout.LayoutParams) currentItem.getChildAt(0).getLayoutParams();
        // Full screen width keeps the content covering the row, with the action area beyond the
        // right edge until the margin goes negative.
        if (contentParams.width != screenWidth) {
            contentParams.width = screenWidth;
            currentItem.getChildAt(0).setLayoutParams(contentParams);
        }
    }

    private void onTouchMove(MotionEvent ev) {
        if (currentItem == null) return;
        int currentX = (int) ev.getX();
        int currentY = (int) ev.getY();
        int dx = Math.abs(currentX - downX);
        int dy = Math.abs(currentY - downY);
        // Only a mostly horizontal move drifting under 20 pixels vertically slides the row.
        if (dx > dy && dy < 20) {
            if (!opened && currentX < downX) {
                // The margin follows the finger left, clamped at -slideDistance: with
                // slideDistance 300, dx 120 gives -120 and dx 400 gives -300.
                if (dx >= slideDistance) contentParams.leftMargin = -slideDistance;
                else contentParams.leftMargin = -dx;
            } else if (opened && currentX > downX) {
                // Dragging an open row right moves the margin from -slideDistance toward 0:
                // slideDistance 300 and dx 100 gives -200.
                if (dx >= slideDistance) contentParams.leftMargin = 0;
                else contentParams.leftMargin = dx - slideDistance;
            } else return;
            currentItem.getChildAt(0).setLayoutParams(contentParams);
            // Clears the flag set on ACTION_DOWN so callers of isItemClickAllowed can tell a
            // horizontal slide happened during this gesture.
            itemClickAllowed = false;
        }
    }

    private void onTouchUp() {
        if (currentItem == null) return;
        // Opens when dragged at least half the slide distance: with slideDistance 300, a margin of
        // -150 opens and -149 closes.
        if (-contentParams.leftMargin >= slideDistance / 2) {
            opened = true;
            animateOpen();
        } else {
            close();
        }
    }

    private void animateOpen() {
        // Cancelling before the shared fields are repointed lets the old animator's cancel
        // listener snap its own row to that animation's end value.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        swipedView = currentItem.getChildAt(0);
        swipedParams = (LinearLayout.LayoutParams) swipedView.getLayoutParams();
        // Nothing to animate when the slide distance is unknown or the row is already fully open.
        if (slideDistance <= 0 || swipedParams.leftMargin <= -slideDistance) return;
        int target = -slideDistance;
        animator = ValueAnimator.ofInt(swipedParams.leftMargin, target);
        animator.setStartDelay(0);
        // Duration scales with the distance left, 200 ms for a full slide: margin -150 with
        // slideDistance 300 gives 150 * 200 / 300 = 100 ms.
        animator.setDuration((swipedParams.leftMargin + slideDistance) * 200 / slideDistance);
        animator.setRepeatCount(0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> onOpenAnimationUpdate(animation));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // An interrupted open jumps straight to fully open, so the row is not left
                // half-slid.
                swipedParams.leftMargin = target;
                swipedView.setLayoutParams(swipedParams);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    private void animateClose() {
        if (currentItem == null) return;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        swipedView = currentItem.getChildAt(0);
        swipedParams = (LinearLayout.LayoutParams) swipedView.getLayoutParams();
        if (slideDistance <= 0 || swipedParams.leftMargin >= 0) return;
        animator = ValueAnimator.ofInt(swipedParams.leftMargin, 0);
        animator.setStartDelay(0);
        // Same scaling as opening: margin -300 with slideDistance 300 closes in 200 ms, -75 in 50
        // ms.
        animator.setDuration(-swipedParams.leftMargin * 200 / slideDistance);
        animator.setRepeatCount(0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> onCloseAnimationUpdate(animation));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                swipedParams.leftMargin = 0;
                swipedView.setLayoutParams(swipedParams);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    public float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getContext().getResources().getDisplayMetrics());
    }

    public boolean isItemClickAllowed() {
        return itemClickAllowed;
    }

    /**
     * Clears the open flag, then animates currentItem back to margin 0; does nothing more when no
     * row has been touched.
     */
    public void close() {
        opened = false;
        animateClose();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int)ev.getX();
                downY = (int)ev.getY();
                itemClickAllowed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                int xDiff = (int) Math.abs(ev.getX() - downX);
                int yDiff = (int) Math.abs(ev.getY() - downY);
                int scaledTouchSlop = (int) dpToPx(4);
                if (xDiff > scaledTouchSlop || yDiff > scaledTouchSlop) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Each phase is handled before the ListView's own processing, which still runs for
        // scrolling and clicks; cancel is treated as a release.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp();
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
