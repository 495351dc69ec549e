/*
 * Passes info and error messages to Android's Log at the matching level, under the caller's tag.
 */
package com.midera.tqlpencomm.util;

import android.util.Log;

/** The pen SDK's log. */
public final class Logger {
    private Logger() {
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
