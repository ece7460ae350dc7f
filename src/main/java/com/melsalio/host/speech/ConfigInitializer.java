/*
 * Sets up the speech SDK's utility object for the given context, passing a fixed app id parameter
 * string.
 */
package com.melsalio.host.speech;

import android.content.Context;

import com.iflytek.cloud.SpeechUtility;

public class ConfigInitializer {
    public static void init(Context context) {
        SpeechUtility.createUtility(context, "appid=YOUR_APP_ID");
    }
}
