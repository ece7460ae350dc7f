package com.melsalio.host;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

/**
 * Plays a single bundled failure sound through the notification stream.
 */
public class FailureSoundPlayer {
	private SoundPool soundPool;
	private int failureSoundId;

	FailureSoundPlayer(Context context) {
		// Max one stream: a new play cuts off a still-playing one.
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		// The pool keeps its own copy of the descriptor, so this one is closed after the load.
		try (AssetFileDescriptor afd = context.getAssets().openFd("failure.ogg")) {
			failureSoundId = soundPool.load(afd, 1);
		} catch (IOException e) {
			// 0 marks "not loaded"; playFailureSound skips playback for ids not above 0.
			failureSoundId = 0;
		}
	}

	void playFailureSound() {
		if (soundPool != null && failureSoundId > 0) {
			soundPool.play(failureSoundId, 1.f, 1.f, 1, 0, 1.f);
		}
	}

	void release() {
		if (soundPool != null) {
			soundPool.release();
			// Nulling the pool makes later play and release calls no-ops.
			soundPool = null;
		}
	}
}
