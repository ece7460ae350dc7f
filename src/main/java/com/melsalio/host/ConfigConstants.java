package com.melsalio.host;

/**
 * Build-time defaults and feature switches. A switch that is true keeps its feature on.
 */
public class ConfigConstants {
    /**
     * The default language: an id in all_support_language_codes (en-US).
     */
    public static final int DEFAULT_LANGUAGE = 0;
    /**
     * Follows DEFAULT_LANGUAGE, so changing the default language also changes this default.
     */
    public static final int DEFAULT_DISPLAY_MODE = DEFAULT_LANGUAGE;
    public static final int DEFAULT_OUTPUT_DEVICE = 11;
    public static final int DEFAULT_ENGINE = 7;
    public static final int DEFAULT_ACCESSORY_TYPE = 20;

    /**
     * Keeps the media settings.
     */
    public static final boolean MEDIA_SETTINGS_ENABLED = true;
    /**
     * Keeps the phone-microphone option and its fallback.
     */
    public static final boolean PHONE_MIC_ENABLED = true;
    /**
     * Keeps "send app log".
     */
    public static final boolean SEND_APP_LOG_ENABLED = true;
    public static final boolean FEATURE_DISABLED = false;
}
