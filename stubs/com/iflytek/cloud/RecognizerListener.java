// Stand-in for the iFlytek MSC SDK (not served by any registry): RecognizerListener, written from
// the app's calls. Every callback comes on the main thread.
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);

    void onResult(RecognizerResult result, boolean isLast);

    /**
     * volume 0..30 for each block of audio written.
     */
    void onVolumeChanged(int volume, byte[] data);
}
