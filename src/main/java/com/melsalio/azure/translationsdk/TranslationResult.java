package com.melsalio.azure.translationsdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of the JSON array in the response.
 */
class TranslationResult {
  DetectedLanguage detectedLanguage;
  List<Translation> translations;

  /**
   * Parses a JSON array of result objects. Missing fields stay null, or 0 for score. A
   * JSONException stops parsing, and the results collected so far are returned.
   */
  static List<TranslationResult> parse(String s) {
    List<TranslationResult> results = new ArrayList<>();
    try {
      if (s != null) {
        // Input that is not a JSON array throws here, so the list is returned empty.
        JSONArray array = new JSONArray(s);
        for (int i = 0; i < array.length(); i++) {
          JSONObject object = array.getJSONObject(i);
          TranslationResult result = new TranslationResult();
          if (object.has("detectedLanguage")) {
            result.detectedLanguage = new DetectedLanguage();
            JSONObject d = object.getJSONObject("detectedLanguage");
            if (d.has("language")) {
              result.detectedLanguage.language = d.optString("language");
            }
            if (d.has("score")) {
              result.detectedLanguage.score = (float) d.optDouble("score");
            }
          }
          if (object.has("translations")) {
            result.translations = new ArrayList<>();
            JSONArray tr = object.getJSONArray("translations");
            for (int j = 0; j < tr.length(); j++) {
              Translation translation = new Translation();
              JSONObject t = tr.getJSONObject(j);
              
                if (t.has("to")) {
                translation.to = t.optString("to");
                }
                if (t.has("text")) {
                translation.text = t.optString("text");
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
