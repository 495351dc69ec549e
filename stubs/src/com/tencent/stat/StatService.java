/*
 * STAND-IN for Tencent MTA statistics (com.tencent.stat), an analytics service that cannot be had
 * here: page views are not counted.
 */
package com.tencent.stat;

import android.app.Application;

public class StatService {
    public static void registerActivityLifecycleCallbacks(Application application) {
    }
}
