// Stand-in for the iFlytek MSC SDK (not served by any registry): RecognizerResult, written from
// the app's calls.
package com.iflytek.cloud;

/**
 * One result as JSON: {"sn": sequence from 1 in each session, "ls": last of the session,
 * "ws": [{"cw": [{"w": word}]}]}.
 */
public class RecognizerResult {

    private final String json;

    RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
