package com.melsalio.host.model;

/**
 * A recognition session's language pair: indexes into the supported languages.
 */
public class Bounds {
    private final int sourceLanguage;
    private final int targetLanguage;

    public Bounds(int sourceLanguage, int targetLanguage) {
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    public int getSourceLanguage() {
        return sourceLanguage;
    }

    public int getTargetLanguage() {
        return targetLanguage;
    }

    /**
     * A session translates when its two languages differ.
     */
    public boolean isTranslation() {
        // Equal indexes mean recognition only; any two different indexes count as translation,
        // whatever the languages are.
        return sourceLanguage != targetLanguage;
    }
}
