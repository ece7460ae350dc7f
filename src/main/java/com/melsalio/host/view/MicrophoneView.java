/*
 * Plays the view's background frame animation while audio frames keep arriving and stops it,
 * rewinding to the first frame, one second after the last call. The background must be an
 * AnimationDrawable, or the casts fail. onSilence goes through the same path, so it also starts
 * the animation and restarts the one-second timeout.
 */
package com.melsalio.host.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MicrophoneView extends AppCompatImageView {

    private final Runnable stopWaveTask = new Runnable() {
        @Override
        public void run() {
            if (animating) {
                animating = false;
                AnimationDrawable drawable = (AnimationDrawable) getBackground();
                drawable.stop();
                drawable.selectDrawable(0);
            }
        }
    };

    private volatile boolean animating = false;

    public MicrophoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MicrophoneView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void onSilence() {
        onAudioFrame(null, 0, 0);
    }

    public void onAudioFrame(short[] frame, int offset, int length) {
        if (!animating) {
            animating = true;
            AnimationDrawable drawable = (AnimationDrawable) getBackground();
            drawable.start();
        }
        // Removing the pending stop before posting a new one keeps exactly one timeout, always
        // counted from the latest frame.
        removeCallbacks(stopWaveTask);
        postDelayed(stopWaveTask, 1000);
    }

}
