package com.melsalio.host.model;

/**
 * Receives recognition results from SpeechService: partial results through onPartialResult, final
 * ones through onFinalResult.
 */
public interface SpeechCallback {
    void onFinalResult(String text, String sourceText);
    void onPartialResult(String text, String sourceText);
}
