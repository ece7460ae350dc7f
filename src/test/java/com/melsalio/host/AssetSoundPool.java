package com.melsalio.host;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Plays the device's part when a SoundPool loads a sound from an asset (named in
 * robolectric.properties): Robolectric leaves such a sound unloaded (id 0, which FailureSoundPlayer
 * never plays), so it is loaded here as Robolectric loads one from a path, "asset", whose plays
 * the pool records.
 */
@Implements(SoundPool.class)
public class AssetSoundPool extends ShadowSoundPool {
    /**
     * Volatile, so a test thread reads the pool that a loading thread stored.
     */
    private static volatile AssetSoundPool lastLoaded;

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
        // Stored first, so a test can find the pool that records the plays.
        lastLoaded = this;
        // The descriptor is never read: every asset loads as the one path "asset".
        return load("asset", priority);
    }

    /** The pool that loaded an asset last. */
    public static AssetSoundPool lastLoaded() {
        return lastLoaded;
    }
}
