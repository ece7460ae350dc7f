/*
 * Parses the translator's JSON response, an array of objects, into TranslationResult objects. Each
 * holds an optional detected language and a list of translations. Fields missing from the JSON
 * stay null, or 0 for score. Translate.translate reads only the translations' text.
 */
package com.melsalio.azure.translationsdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TranslationResult {
  DetectedLanguage detectedLanguage;
  List<Translation> translations;

  /**
   * Returns an empty list for null input. A JSONException stops parsing and is swallowed, so
   * elements parsed before the bad one are still returned. For example, if the second array
   * element is not an object, a one-item list comes back.
   */
  static List<TranslationResult> parse(String json) {
    List<TranslationResult> results = new ArrayList<>();
    try {
      if (json != null) {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
          JSONObject object = array.getJSONObject(i);
          TranslationResult result = new TranslationResult();
          if (object.has("detectedLanguage")) {
            result.detectedLanguage = new DetectedLanguage();
            JSONObject detected = object.getJSONObject("detectedLanguage");
            if (detected.has("language")) {
              result.detectedLanguage.language = detected.optString("language");
            }
            if (detected.has("score")) {
              // optDouble is narrowed to float; a score that is not numeric becomes NaN.
              result.detectedLanguage.score = (float) detected.optDouble("score");
            }
          }
          if (object.has("translations")) {
            result.translations = new ArrayList<>();
            JSONArray translationArray = object.getJSONArray("translations");
            for (int j = 0; j < translationArray.length(); j++) {
              Translation translation = new Translation();
              JSONObject translationObject = translationArray.getJSONObject(j);
              
                // to and text stay null when absent, but the Translation is still added, so every
                // array entry produces one list item.
                if (translationObject.has("to")) {
                translation.to = translationObject.optString("to");
                }
                if (translationObject.has("text")) {
                translation.text = translationObject.optString("text");
                }
                result.translations.add(translation);
            }
          }
          results.add(result);

    }
      }
  } catch (JSONException e) {
      // ignore
    }
    return results;
  }

  static class Translation {
    public String to;
    public String text;
  }


  static class DetectedLanguage {
    public String language;
    public float score;
  }
}
