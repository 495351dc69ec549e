/*
 * Download states whose toString gives display text instead of the constant name, so printing a
 * status or putting it in a string shows user-facing wording.
 */
package com.zenvavia.aiwriter.oss

import com.zenvavia.aiwriter.AIWriteApplication
import com.zenvavia.aiwriter.R

/**
 * 文件下载状态
 */
enum class FileDownloadStatus {
    NOT_STARTED {
        override fun toString(): String {
            // A download that has not begun has no text, so string templates render it as nothing.
            return ""
        }
    }, PENDING {
        override fun toString(): String {
            // The lookup runs on every call and is never cached, so the text follows the current
            // resources and the application instance must already exist; the later constants work
            // the same way.
            return AIWriteApplication.getInstance().resources
                .getString(R.string.file_download_line_up)
        }
    }, CONNECTED {
        override fun toString(): String {
            return AIWriteApplication.getInstance().resources
                .getString(R.string.file_download_connected)
        }
    }, DOWNLOADING {
        override fun toString(): String {
            return AIWriteApplication.getInstance().resources
                .getString(R.string.file_downloading)
        }
    }, DOWNLOAD_ERROR {
        override fun toString(): String {
            return AIWriteApplication.getInstance().resources
                .getString(R.string.file_download_error)
        }
    }, COMPLETED {
        override fun toString(): String {
            return AIWriteApplication.getInstance().resources
                .getString(R.string.file_download_ok)
        }
    };
}
