/*
 * STAND-IN for the MP3 recorder library (com.czt.mp3recorder), which no registry here serves.
 */
package com.czt.mp3recorder;

import android.content.Context;
import android.util.Log;

public class Mp3RecorderUtil {
    static boolean logEnabled;

    public static void init(Context context, boolean enableLog) {
        logEnabled = enableLog;
        if (enableLog) {
            Log.d("Mp3Recorder", "recorder ready");
        }
    }
}
