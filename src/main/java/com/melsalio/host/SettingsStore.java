/*
 * Static accessors over the app's default SharedPreferences, with no instance state. Most getters
 * read one key with a hard-coded fallback, and every setter writes through an editor and calls
 * commit(). Several numeric settings are stored as strings and turned back into ints with
 * Integer.parseInt on each read. One speech configuration is saved as given and decoded on read
 * from URL-safe Base64, then decrypted by AESUtils, but only after a validity time has been
 * written. Because every method uses the same default preferences, a listener added through
 * registerPreferenceListener sees changes made by any setter here.
 */
package com.melsalio.host;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.melsalio.host.util.AESUtils;

/**
 * The lint suppression covers the use of commit() instead of apply(): each write blocks the
 * calling thread until the data is persisted and returns whether it succeeded, which the setters
 * here discard.
 */
@SuppressLint("ApplySharedPref")
public class SettingsStore {
	/**
	 * These mirror ConfigConstants so callers can reach the defaults through this class;
	 * DEFAULT_LANGUAGE is also the fallback for every language key read below.
	 */
	public static final int DEFAULT_DISPLAY_MODE = ConfigConstants.DEFAULT_DISPLAY_MODE;
	public static final int DEFAULT_OUTPUT_DEVICE = ConfigConstants.DEFAULT_OUTPUT_DEVICE;
	public static final int DEFAULT_ENGINE = ConfigConstants.DEFAULT_ENGINE;
	public static final int DEFAULT_ACCESSORY_TYPE = ConfigConstants.DEFAULT_ACCESSORY_TYPE;
	public static final int DEFAULT_LANGUAGE = ConfigConstants.DEFAULT_LANGUAGE;

	public static int getTtsVolume(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_tts_volume", 100);
	}

	public static int getTextInputLanguage(Context context) {
		// The default is DEFAULT_LANGUAGE turned into text, so with nothing stored the parsed
		// result equals DEFAULT_LANGUAGE; a stored value that is not a decimal integer makes
		// parseInt throw NumberFormatException.
		String s = PreferenceManager.getDefaultSharedPreferences(context).getString("key_text_input_language", Integer.toString(DEFAULT_LANGUAGE));
		return Integer.parseInt(s);
	}

	public static int getTextTranslationLanguage(Context context) {
		String s = PreferenceManager.getDefaultSharedPreferences(context).getString("key_text_translation_language", Integer.toString(DEFAULT_LANGUAGE));
		return Integer.parseInt(s);
	}

	public static String getLanguageTextCode(Context context, int index) {
		// The index selects an entry of the resource array directly; a negative index or one past
		// the array's end throws ArrayIndexOutOfBoundsException, so callers must pass a value
		// within the array's range.
		return context.getResources().getStringArray(R.array.all_support_language_text_codes)[index];
	}

	public static boolean isAccessoryShowArrow(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_accessory_show_arrow", true);
	}

	public static boolean isHostAudioInputMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_host_audio_input_mode", false);
	}

	public static boolean isSpeechEngineDefault(Context context) {
		// The string "1" serves as both the fallback and the value compared against, so an unset
		// key counts as the default engine; any other stored string, such as "2", returns false.
		String s = Integer.toString(1);
		return s.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("key_speech_engine", s));
	}

	public static boolean isSpeechDictationMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_speech_recognition_dictation_mode", false);
	}

	public static boolean isDebugDisableOtg(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_debug_disable_otg", false);
	}

	public static boolean isDisplaysTranslation(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_displays_translation", false);
	}

	public static boolean isMtpEnabled(Context context) {
		// The key string must match the one setEnableMtp writes exactly, or reads and writes would
		// address different entries; change both together.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_enalbe_mtp", false);
	}

	public static boolean isPhoneMicMonitorEnabled(Context context) {
		// When PHONE_MIC_ENABLED is false this always returns false without reading preferences.
		if (!ConfigConstants.PHONE_MIC_ENABLED) {
			return false;
		} else {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			// Both keys default to true, so with the feature flag on and nothing stored this
			// returns true; the second key is the one isShowResultMonitor reads, so turning the
			// monitor off also turns this off.
			return p.getBoolean("key_use_phone_mic", true) && p.getBoolean("key_show_result_monitor", true);
		}
	}

	public static boolean isFocusMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_focus_mode", false);
	}

	public static boolean isKeepRecognizedHistory(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_keep_recognized_history_locally", false);
	}

	public static boolean isSpeechProfanityFilter(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_speech_recognition_profanity", false);
	}

	public static boolean isShowResultMonitor(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_show_result_monitor", true);
	}

	public static boolean isShowAllLanguages(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_show_all_languages", false);
	}

	public static boolean isSpeechTranslationNeeded(Context context) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String recognitionLanguage = p.getString("key_speech_recognition_language", Integer.toString(DEFAULT_LANGUAGE));
		String translationLanguage = p.getString("key_speech_translation_language", Integer.toString(DEFAULT_LANGUAGE));
		// The raw stored strings are compared, so with neither key set both equal the
		// DEFAULT_LANGUAGE text and the result is false; with recognition "3" and translation "5"
		// it is true.
		return !TextUtils.equals(recognitionLanguage, translationLanguage);
	}

	public static boolean isFeatureAvailable(Context context) {
		// The context is not used; the answer depends only on the compile-time flag in
		// ConfigConstants.
		return !ConfigConstants.FEATURE_DISABLED;
	}

	public static boolean isUseGoogleTts(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_use_google_tts", false);
	}

	/**
	 * Each user-guide flag reads false until its matching setUserGuide...Done method writes true;
	 * resetUserGuides writes all six back to false.
	 */
	public static boolean isUserGuideConnectAccessoryShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_user_guide_connect_accessory", false);
	}

	public static boolean isUserGuideHistoryShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_user_guide_history", false);
	}

	public static boolean isUserGuideHoldToTalkShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_user_guide_hold_to_talk", false);
	}

	public static boolean isUserGuideMicrophoneShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_user_guide_microphone", false);
	}

	public static boolean isUserGuideSettingsShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_user_guide_settings", false);
	}

	public static boolean isUserGuideStatusShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_user_guide_status", false);
	}

	public static boolean isVoipMuteMic(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_voip_mute_mic", false);
	}

	public static boolean isDebugDumpAsrText(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_debug_dump_asr_text", false);
	}

	public static void registerPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// Android's SharedPreferences does not hold a strong reference to registered listeners, so
		// the caller must keep the listener object alive and later pass that same object to
		// unregisterPreferenceListener.
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
	}

	public static boolean isDebugDumpAudioData(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_debug_dump_audio_data", false);
	}

	public static void resetUserGuides(Context context) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// All six flags go into one editor and one commit, so they are reset together rather than
		// one write per flag.
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("key_user_guide_microphone", false);
		e.putBoolean("key_user_guide_status", false);
		e.putBoolean("key_user_guide_history", false);
		e.putBoolean("key_user_guide_settings", false);
		e.putBoolean("key_user_guide_connect_accessory", false);
		e.putBoolean("key_user_guide_hold_to_talk", false);
		e.commit();
	}

	public static Rect getAccessoryDisplayMargins(Context context)  {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults are 32, 9, 32, 9. The Rect only carries four stored margin values, so its right
		// and bottom fields hold margins, and Rect helpers such as width() do not describe a real
		// area.
		int left   = p.getInt("key_accessory_display_margin_left", 32);
		int top    = p.getInt("key_accessory_display_margin_top", 9);
		int right  = p.getInt("key_accessory_display_margin_right", 32);
		int bottom = p.getInt("key_accessory_display_margin_bottom", 9);
		return new Rect(left, top, right, bottom);
	}

	public static void setAccessoryDisplayMargins(Context context, int left, int top, int right, int bottom)  {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// The four margins share one editor and one commit, so this call persists them together.
		SharedPreferences.Editor e = p.edit();
		e.putInt("key_accessory_display_margin_left", left);
		e.putInt("key_accessory_display_margin_top", top);
		e.putInt("key_accessory_display_margin_right", right);
		e.putInt("key_accessory_display_margin_bottom", bottom);
		e.commit();
	}

	public static Rect getAccessorySonyDisplayMargins(Context context)  {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// These keys are separate from the ones above and have smaller defaults of 8, 2, 8, 2; the
		// two margin sets are read and written independently.
		int left   = p.getInt("key_accessory_sony_display_margin_left", 8);
		int top    = p.getInt("key_accessory_sony_display_margin_top", 2);
		int right  = p.getInt("key_accessory_sony_display_margin_right", 8);
		int bottom = p.getInt("key_accessory_sony_display_margin_bottom", 2);
		return new Rect(left, top, right, bottom);
	}

	public static void setAccessorySonyDisplayMargins(Context context, int left, int top, int right, int bottom)  {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = p.edit();
		e.putInt("key_accessory_sony_display_margin_left", left);
		e.putInt("key_accessory_sony_display_margin_top", top);
		e.putInt("key_accessory_sony_display_margin_right", right);
		e.putInt("key_accessory_sony_display_margin_bottom", bottom);
		e.commit();
	}

	public static int getAccessoryFontSize(Context context) {
		// The size is stored as a string with fallback "2" and parsed on every read; a non-numeric
		// stored value throws NumberFormatException.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("key_accessory_font_size", "2"));
	}

	public static void setAccessoryShowArrow(Context context, boolean show) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_accessory_show_arrow", show).commit();
	}

	public static String getAzureSpeechConfig(Context context)  {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// The validity time acts as a gate: its fallback 0 makes this return "" until
		// saveAzureSpeechConfig has written a positive time, even if a config string is present.
		long vTime = p.getLong("key_azure_service_valid_time", 0);
		if (vTime <= 0)   { return "";  }
		String r = p.getString("key_azure_speech_config", "");
		if (TextUtils.isEmpty(r))  { return "";  }
		try  {
			// The stored text is expected in URL-safe Base64 without padding; input outside that
			// form throws IllegalArgumentException, which the catch below turns into "".
			byte[] b = Base64.decode(r, Base64.URL_SAFE | Base64.NO_PADDING);
			if (b != null && b.length != 0)  {
				byte[] e = AESUtils.decrypt(b);
				// new String(byte[]) uses the platform default charset, which is UTF-8 on Android,
				// to turn the decrypted bytes into the returned text.
				if (e != null && e.length != 0)   { return new String(e);  }
			}
		} catch(Exception ignored)   {  }
		return "";
	}

	public static void setHostAudioInputMode(Context context, boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_host_audio_input_mode", enabled).commit();
	}
	
	public static String getDisplayLanguage(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key_display_language", "default");
	}

	/**
	 * A null s does nothing. Otherwise s is stored exactly as given, so it must already be in the
	 * encoded and encrypted form that getAzureSpeechConfig decodes.
	 */
	public static void saveAzureSpeechConfig(Context context, String s, boolean force)  {
		if (s != null) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			String lv = p.getString("key_azure_speech_config", "");
			SharedPreferences.Editor e = p.edit();
			// An existing non-empty config is kept unless force is true; on fresh preferences the
			// first value is written even without force.
			boolean doChange = (force || TextUtils.isEmpty(lv));
			if (doChange)  { e.putString("key_azure_speech_config", s); }
			long def = -555;
			// The fallback -555 tells whether the validity time is absent: only then is
			// Long.MAX_VALUE written, which makes the getter's positive-time check pass from then
			// on; a time already stored is never replaced here.
			long vt = p.getLong("key_azure_service_valid_time", def);
			if (def == vt) {
				e.putLong("key_azure_service_valid_time", Long.MAX_VALUE);
				doChange = true;
			}
			// The commit happens only if something was written. For example, a second call with
			// force false, after a first call on fresh preferences, finds a non-empty config and a
			// stored time, so nothing is committed.
			if (doChange)   { e.commit(); }
		}
	}

	public static String decodeEmbeddedToken()  {
		// The built-in constant goes through the same Base64 decoding and AESUtils decryption as
		// the stored config, and the method returns "" if either step yields nothing or throws.
		String tk = "dBc9Y_zBjrflgo4rgQTroA";
		String def = "";
		try {
			byte[] b = Base64.decode(tk, Base64.URL_SAFE | Base64.NO_PADDING);
			if (b == null || b.length == 0)   { return def; }
			byte[] e = AESUtils.decrypt(b);
			if (e == null || e.length == 0)   { return def; }
			return new String(e);
		} catch (Exception e)  {  }
		return def;
	}

	public static void setEnableMtp(Context context, boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_enalbe_mtp", enabled).commit();
	}

	public static String decodeEmbeddedKeyOne()  {
		// Same decode-then-decrypt steps as decodeEmbeddedToken, with "" returned whenever a step
		// yields nothing or throws.
		String tk = "YUcWZJP4az-_gzOMlh0dZllufsdXny_HWj7ovbqnQm8";
		String def = "";
		try {
			byte[] b = Base64.decode(tk, Base64.URL_SAFE | Base64.NO_PADDING);
			if (b == null || b.length == 0)   { return def; }
			byte[] e = AESUtils.decrypt(b);
			if (e == null || e.length == 0)   { return def; }
			return new String(e);
		} catch (Exception ignored)  {  }
		return def;
	}

	public static void setLastDevice(Context context, String address) {
		// The last connected device is kept as four separate strings: address, name, serial number
		// and version. Each has its own setter, and each getter below falls back to "" when its
		// key is unset.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_last_device", address).commit();
	}

	public static String decodeEmbeddedKeyTwo()  {
		// Same decode-then-decrypt steps as the method above, returning "" on any failure.
		String tk = "YUcWZJP4az-_gzOMlh0dZllufsdXny_HWj7ovbqnQm8";
		String def = "";
		try {
			byte[] b = Base64.decode(tk, Base64.URL_SAFE | Base64.NO_PADDING);
			if (b == null || b.length == 0)   { return def; }
			byte[] e = AESUtils.decrypt(b);
			if (e == null || e.length == 0)   { return def; }
			return new String(e);
		} catch (Exception ignored)  {  }
		return def;
	}

	public static void setLastDeviceName(Context context, String name) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_last_device_name", name).commit();
	}

	public static int getGlassesBrightness(Context context) {
		// Brightness is stored as a plain int with fallback 2, unlike the string-encoded numeric
		// settings.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_glasses_brightness", 2);
	}

	public static void setLastDeviceSn(Context context, String serialNumber) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_last_device_sn", serialNumber).commit();
	}

	public static String getIflytekAccentLanguage(Context context) {
		// The accent setting falls back to an empty string, while the recognition language and
		// speaker getters below have non-empty fallbacks.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key_iflytek_accent_language", "");
	}

	public static void setLastDeviceVersion(Context context, String version) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_last_device_version", version).commit();
	}

	public static String getIflytekRecognitionLanguage(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key_iflytek_recognition_language", "zh_cn");
	}

	public static void setAccessoryType(Context context, int type) {
		// The type is written as a string because getAccessoryType reads it with getString and
		// parses it; writing an int to this key would make that getString throw
		// ClassCastException.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_accessory_type", Integer.toString(type)).commit();
	}

	public static String getIflytekTtsSpeaker(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key_iflytek_tts_speaker", "xiaoyan");
	}

	public static void setAzureTtsSpeaker(Context context, String speaker)  {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_azure_tts_speaker", speaker).commit();
	}

	public static String getLanguageCode(Context context, int index) {
		// Works like getLanguageTextCode but indexes a different resource array, with the same
		// bounds rule on index.
		return context.getResources().getStringArray(R.array.all_support_language_codes)[index];
	}

	public static void setUseGoogleTts(Context context, boolean use) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_use_google_tts", use).commit();
	}

	public static String getLastDevice(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key_last_device", "");
	}

	public static void setUserGuideConnectAccessoryDone(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_user_guide_connect_accessory", true).commit();
	}

	public static String getLastDeviceName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key_last_device_name", "");
	}

	public static void setUserGuideHistoryDone(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_user_guide_history", true).commit();
	}

	public static String getLastDeviceSn(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key_last_device_sn", "");
	}

	public static void setUserGuideHoldToTalkDone(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_user_guide_hold_to_talk", true).commit();
	}

	public static String getLastDeviceVersion(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key_last_device_version", "");
	}

	public static void setUserGuideMicrophoneDone(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_user_guide_microphone", true).commit();
	}

	public static int getAccessoryType(Context context) {
		int defValue = 0;
		// The fallback is the local defValue 0, turned into "0" and parsed back, so an unset key
		// yields 0.
		String type = PreferenceManager.getDefaultSharedPreferences(context).getString("key_accessory_type", Integer.toString(defValue));
		return Integer.parseInt(type);
	}

	public static void setUserGuideSettingsDone(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_user_guide_settings", true).commit();
	}

	public static int getSpeechRecognitionLanguage(Context context) {
		int defValue = DEFAULT_LANGUAGE;
		// Unset, this yields DEFAULT_LANGUAGE; a stored non-numeric string throws
		// NumberFormatException from parseInt.
		String lan = PreferenceManager.getDefaultSharedPreferences(context).getString("key_speech_recognition_language", Integer.toString(defValue));
		return Integer.parseInt(lan);
	}

	public static void setUserGuideStatusDone(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_user_guide_status", true).commit();
	}

	public static int getSpeechTranslationLanguage(Context context) {
		int defValue = DEFAULT_LANGUAGE;
		// Same parsing and fallback as the recognition language; isSpeechTranslationNeeded
		// compares these two keys as raw strings.
		String lan = PreferenceManager.getDefaultSharedPreferences(context).getString("key_speech_translation_language", Integer.toString(defValue));
		return Integer.parseInt(lan);
	}

	public static void unregisterPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// Must receive the same listener object passed to registerPreferenceListener, or it has no
		// effect.
		PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
	}

	public static int getTtsOutputDevice(Context context) {
		final int defValue = 2;
		// The output device is stored as a string with fallback "2" and parsed on each read.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("key_tts_output_device", Integer.toString(defValue)));
	}

	public static int getTtsPitch(Context context) {
		// Pitch is a plain int with fallback 50, the same fallback as getTtsSpeed.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_tts_pitch", 50);
	}

	public static String getAzureTtsSpeaker(Context context)  {
		// The fallback comes from a string resource resolved on each call, so with no stored value
		// the result follows the current resource configuration, such as the locale.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key_azure_tts_speaker", context.getString(R.string.default_speech_tts_speaker));
	}

	/**
	 * The log server's base address, e.g. "http://127.0.0.1:8080". There is no default: while it
	 * is unset no logs or usage records are sent and they are kept for later.
	 */
	public static String getLogServer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key_log_server", "");
	}

	public static int getTtsSpeed(Context context) {
		// Speed is read as a plain int; the fallback 50 applies only when the key is unset.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_tts_speed", 50);
	}
}
