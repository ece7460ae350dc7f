package app.speech;

/**
 * Offsets and durations are in milliseconds. In a translation text is the translation and
 * sourceText the recognized speech; plain recognition passes a null sourceText, and offline
 * results pass 0 for both.
 */
public interface RecognitionResultListener {
	void onPartialResult(final String text, final String sourceText, final long recognitionOffset, final long recognitionDuration);
	void onFinalResult(final String text, final String sourceText, final long recognitionOffset, final long recognitionDuration);
}
