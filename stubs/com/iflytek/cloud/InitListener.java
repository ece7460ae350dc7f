// Stand-in for the iFlytek MSC SDK (not served by any registry): InitListener, written from the
// app's calls.
package com.iflytek.cloud;

public interface InitListener {
    /**
     * code 0 means the engine is ready; called on the main thread after create returns.
     */
    void onInit(int code);
}
