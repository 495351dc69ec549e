package com.zenvavia.aiwriter.user.common;

import android.content.Context;

import com.yanzhenjie.permission.a_2;
import com.yanzhenjie.permission.b_2;

import java.util.List;

public class PermissionHelper {

    /**
     * 检查存储写入权限，未授予时发起请求
     *
     * @return 已有权限返回true
     */
    public static boolean requestStoragePermission(final Context context, a_2<List<String>> granted, a_2<List<String>> denied) {
        // A false return does not mean denied. The request is only started here, and its outcome
        // arrives later through granted or denied.
        if (b_2.b(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return true;
        } else {
            b_2.a(context)
                    .a()
                    .a("android.permission.WRITE_EXTERNAL_STORAGE")
                    .a(granted)
                    .b(denied)
                    .h_();
            return false;
        }
    }
}
