/*
 * STAND-IN for Tencent MTA statistics (com.tencent.stat), an analytics service that cannot be had
 * here: page views and events are not counted.
 */
package com.tencent.stat;

import android.app.Application;
import android.content.Context;

public class StatService {
    public static void registerActivityLifecycleCallbacks(Application application) {
    }

    /** An event the app counts; the stand-in counts nothing. */
    public static void trackCustomEvent(Context context, String eventId, java.util.Properties properties) {
    }

    /** An event with values the app counts; the stand-in counts nothing. */
    public static void trackCustomKVEvent(Context context, String eventId, java.util.Properties properties) {
    }

    /** The start of a timed event; the stand-in times nothing. */
    public static void trackCustomBeginKVEvent(Context context, String eventId, java.util.Properties properties) {
    }

    /** The end of a timed event. */
    public static void trackCustomEndKVEvent(Context context, String eventId, java.util.Properties properties) {
    }
}
