// Stand-in for iFlytek MSC's SDK initialisation (com.iflytek.cloud.SpeechUtility): keeps the one
// instance that FaceDetector.createDetector needs.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }

    static synchronized SpeechUtility getUtility() {
        return utility;
    }
}
