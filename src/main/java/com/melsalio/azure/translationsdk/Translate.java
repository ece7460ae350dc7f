/*
 * Sends text to a translation REST endpoint and returns the translated text. setCredentials must
 * be called first, because post reads the static credentials on every request to build the key and
 * region headers, and would throw a NullPointerException otherwise. translate wraps the text in a
 * one-element JSON array of RequestRecord, posts it, and hands the response to
 * TranslationResult.parse. It then joins the text of every translation with newlines. The
 * OkHttpClient and the credentials are static state shared by all calls.
 */
package com.melsalio.azure.translationsdk;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple class that handles the HTTP calls to the REST API.
 */
public class Translate {
  private static OkHttpClient client;
  private static Credentials credentials;

  /**
   * Builds the shared client on first use, then runs the request synchronously on the calling
   * thread. Any status other than 200 throws IllegalStateException, and a response with no body
   * yields an empty string.
   */
  private static String post(final URL url, final String json) throws IOException {
    if (client == null) {
      client = new OkHttpClient.Builder().build();
    }
    final RequestBody requestBody = RequestBody.create(json, MediaType.get("application/json"));
    final Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.addHeader("Ocp-Apim-Subscription-Key", credentials.key);
    builder.addHeader("Ocp-Apim-Subscription-Region", credentials.region);
    builder.addHeader("Content-type", "application/json");
    builder.post(requestBody);

    Request request = builder.build();
    Response response = client.newCall(request).execute();

    if (response.code() != HttpURLConnection.HTTP_OK)
      throw new IllegalStateException("Http Error: " + response.code());
    String val = "";
    ResponseBody body=response.body();
    if (body != null) {
      val = body.string();
    }
    return val;
  }

  /**
   * Expects the form "region = key": the text before the first " = " becomes the region and the
   * rest becomes the key. For example, "r1 = k1" gives region "r1" and key "k1", with +3 skipping
   * the separator. A null or empty string, or one without the separator, throws.
   */
  public static void setCredentials(String key) {
    if( TextUtils.isEmpty(key) || !key.contains(" = ") ) {
      throw new IllegalArgumentException("Illegal Key");
    }
    int position = key.indexOf(" = ");
    credentials = new Credentials(key.substring(0, position), key.substring(position+3));
  }

  /**
   * Translate.
   *
   * @param text the text
   * @param lang the target language code
   * @return the translated text
   */
  public static String translate(String text, String lang) throws IOException {
    // lang is appended as-is to the query string, so it must already be a valid language code.
    URL url = new URL("https://api.translator.azure.cn/translate?api-version=3.0&to=" + lang);
    List<RequestRecord> body = new ArrayList<>();
    body.add(new RequestRecord(text));
    String result = Translate.post(url, new Gson().toJson(body));

    // An empty response returns "" without parsing. Results that are null or have no translations
    // are skipped.
    if (!TextUtils.isEmpty(result)) {
      StringBuilder builder = new StringBuilder();
      List<TranslationResult> resultList = TranslationResult.parse(result);
      if (resultList.size() > 0) {
        for (TranslationResult resultItem : resultList) {
          if (resultItem != null && resultItem.translations != null && resultItem.translations.size() > 0) {
            for (TranslationResult.Translation translation : resultItem.translations) {
              // The newline is placed before every text except the first, so the result has no
              // trailing separator.
              if(builder.length()>0){
                builder.append("\n");
              }
              builder.append(translation.text);
            }
          }
        }
      }
      return builder.toString();
    }
    return "";
  }

  /**
   * Gson serializes this as {"Text": ...}; the field name is the JSON key in the request, so
   * renaming it changes what is sent.
   */
  private static class RequestRecord {
    @Keep String Text;

    RequestRecord(String text) {
      Text = text;
    }
  }
}
