/*
 * A text view showing download and upload rates in small white monospace text, with a traffic icon
 * on the left and a link-state icon on the right. The constructor sizes all three drawables and
 * starts in the disconnected look. updateSpeed rewrites the text, and setSppConnected swaps the
 * right-hand icon between a static connected icon and the looping lost animation.
 */
package com.melsalio.host.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.melsalio.host.R;

public class NetworkSpeedView extends AppCompatTextView {

    private final Drawable trafficIcon;
    private final AnimationDrawable lostAnimation;
    private final Drawable connectedIcon;

    public NetworkSpeedView(Context context) {
        this(context, null);
    }

    public NetworkSpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources res = getResources();
        // Icons are 20 scaled pixels, so they follow the font scale; a scaledDensity of 2.0 gives
        // 40 px. Bounds must be set because setCompoundDrawables uses each drawable's own bounds.
        int size = (int) (res.getDisplayMetrics().scaledDensity * 20);
        trafficIcon = res.getDrawable(R.drawable.ic_network_traffic, null);
        trafficIcon.setBounds(0, 0, size, size);
        lostAnimation = (AnimationDrawable) res.getDrawable(R.drawable.bluetooth_lost_animation, null);
        lostAnimation.setBounds(0, 0, size, size);
        connectedIcon = res.getDrawable(R.drawable.ic_connected, null);
        connectedIcon.setBounds(0, 0, size, size);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.MONOSPACE);
        // Starts showing the lost animation, but the animation does not run until
        // setSppConnected(false) is called.
        setCompoundDrawables(trafficIcon, null, lostAnimation, null);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        updateSpeed(0, 0);
    }

    public void updateSpeed(int downloadSpeed, int uploadSpeed) {
        // The format string receives the download rate first, then the upload rate.
        setText(getResources().getString(R.string.network_speed_format, downloadSpeed, uploadSpeed));
    }

    public void setSppConnected(boolean connected) {
        if (connected) {
            setCompoundDrawables(trafficIcon, null, connectedIcon, null);
            lostAnimation.stop();
            // Resetting to frame 0 makes the next disconnect start the animation from its first
            // frame.
            lostAnimation.selectDrawable(0);
        } else {
            setCompoundDrawables(trafficIcon, null, lostAnimation, null);
            lostAnimation.start();
        }
    }
}
