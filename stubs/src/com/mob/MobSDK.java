/*
 * STAND-IN for MobTech's MobSDK (com.mob), the base of its sign-in, share and SMS services, which
 * cannot be had here. It keeps the application context the other MobTech stand-ins use.
 */
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /** Where the stand-in accounts' picture is: on the stand-in server, beside the app's files. */
    public static String getAvatarUrl() {
        return com.zenvavia.aiwriter.BuildConfig.OSS_ENDPOINT + "/avatar.png";
    }
}
