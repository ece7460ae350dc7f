package app.speech;

/**
 * Offsets and durations are in milliseconds. This recognizer always passes a null translation, and
 * offline results pass 0 for both.
 */
public interface RecognitionResultListener {
	void onPartialResult(final String recognizedText, final String translation, final long recognitionOffset, final long recognitionDuration);
	void onFinalResult(final String recognizedText, final String translation, final long recognitionOffset, final long recognitionDuration);
}
