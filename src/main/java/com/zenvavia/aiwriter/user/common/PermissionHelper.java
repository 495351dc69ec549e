/*
 * Checks the write-external-storage permission and, when it is missing, starts an AndPermission
 * runtime request.
 */
package com.zenvavia.aiwriter.user.common;

import android.content.Context;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

public class PermissionHelper {

    /**
     * 检查存储写入权限，未授予时发起请求
     *
     * @return 已有权限返回true
     */
    public static boolean requestStoragePermission(final Context context, Action<List<String>> granted, Action<List<String>> denied) {
        // If the permission is already held, the method returns true at once and neither callback
        // runs.
        if (AndPermission.hasPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return true;
        } else {
            // The request runs asynchronously, so the method returns false before the user
            // answers. The outcome arrives later through the granted or denied action.
            AndPermission.with(context)
                    .runtime()
                    .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                    .onGranted(granted)
                    .onDenied(denied)
                    .start();
            return false;
        }
    }
}
