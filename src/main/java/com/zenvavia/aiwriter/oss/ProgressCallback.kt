/*
 * Logs one task's upload progress as raw byte counts and a whole percentage. For example, 512 of
 * 2048 bytes logs 25, because multiplying before the integer division keeps fractions.
 */
package com.zenvavia.aiwriter.oss

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.zenvavia.aiwriter.AppLog

internal class ProgressCallback<T>(private val task: UploadTask) : OSSProgressCallback<PutObjectRequest> {
    override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
        AppLog.logDebug("PutObject", "currentSize: $currentSize totalSize: $totalSize")
        val progress=(100 * currentSize / totalSize).toInt()
        AppLog.logDebug("OssFileManager", "${task.fileName}.....................$progress")
    }
}
