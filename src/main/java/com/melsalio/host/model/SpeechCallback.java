package com.melsalio.host.model;

/**
 * Receives recognition results from SpeechService; partial results arrive through onError, final
 * ones through onSuccess.
 */
public interface SpeechCallback {
    void onSuccess(String result, String source);
    void onError(String error, String source);
}
