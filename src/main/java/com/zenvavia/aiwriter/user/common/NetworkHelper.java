/*
 * Checks whether the device has a usable network connection. It uses the application instance from
 * AIWriteApplication, so callers need no Context.
 */
package com.zenvavia.aiwriter.user.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvavia.aiwriter.AIWriteApplication;

public class NetworkHelper {
    /**
     * 判断网络是否有效
     */
    public static boolean isNetworkAvailable() {
        // The result is true only when an active network exists and reports itself available. With
        // no active network, getActiveNetworkInfo returns null and the method returns false.
        ConnectivityManager connectivity = (ConnectivityManager) AIWriteApplication.Companion.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }
}
