// Stand-in for the iFlytek MSC SDK (not served by any registry): SpeechUtility, written from the
// app's calls. Recognition hands on to pocketsphinx, synthesis to flite and sox.
package com.iflytek.cloud;

import android.content.Context;

/**
 * Must exist before a recognizer or synthesizer is created. The app id in the parameters is not
 * checked, as there is no service to check it against.
 */
public class SpeechUtility {

    private static SpeechUtility utility;

    private SpeechUtility() {
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }

    static synchronized boolean exists() {
        return utility != null;
    }
}
