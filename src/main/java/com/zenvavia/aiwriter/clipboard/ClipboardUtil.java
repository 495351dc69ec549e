/*
 * Copies text to the system clipboard through the application-wide context, then shows a centred
 * success toast.
 */
package com.zenvavia.aiwriter.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.zenvavia.aiwriter.AIWriteApplication;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.user.common.ToastHelper;

public class ClipboardUtil {
    /**
     * 复制到剪贴板
     *
     * @param content 需要复制的内容
     */
    public static void copyToClipboard(String content) {

        ClipboardManager clipboardManager = (ClipboardManager) AIWriteApplication.Companion.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied and no toast appears.
        if (clipboardManager != null) {
            // The label only describes the clip; pasting reads the content text.
            clipboardManager.setPrimaryClip(ClipData.newPlainText("爱笔记", content));
            ToastHelper.showMidToast(AIWriteApplication.Companion.getInstance(), AIWriteApplication.Companion.getInstance().getResources().getString(R.string.copy_success));
        }
    }
}
