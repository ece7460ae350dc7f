// Stand-in for the iFlytek MSC SDK (not served by any registry): SynthesizerListener, written from
// the app's calls. Every callback comes on the main thread.
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
    void onBufferProgress(int percent, int begin, int end, String info);

    /**
     * error is null on success.
     */
    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);

    void onSpeakBegin();

    void onSpeakPaused();

    void onSpeakProgress(int percent, int begin, int end);

    void onSpeakResumed();
}
