package com.melsalio.host;

/**
 * Build-time defaults and feature switches. A switch that is true keeps its feature on.
 */
public class ConfigConstants {
    /**
     * The default language: an id in all_support_language_codes (en-US).
     */
    public static final int CODE_DEFAULT = 0;
    public static final int CODE_DEFAULT_ALIAS = CODE_DEFAULT;
    public static final int CODE_ELEVEN = 11;
    public static final int CODE_SEVEN = 7;
    public static final int CODE_TWENTY = 20;

    /**
     * Keeps the media settings.
     */
    public static final boolean FLAG_DISABLED = true;
    /**
     * Keeps the phone-microphone option and its fallback.
     */
    public static final boolean FLAG_DISABLED_ALT = true;
    /**
     * Keeps "send app log".
     */
    public static final boolean FLAG_DISABLED_ALT2 = true;
    public static final boolean FLAG_DISABLED_ALT3 = false;
}
