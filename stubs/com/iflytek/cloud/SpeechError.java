// Stand-in for the iFlytek MSC SDK (not served by any registry): SpeechError, written from the
// app's calls.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    private final int errorCode;

    SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
