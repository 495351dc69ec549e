/*
 * Handles the result of an asynchronous OSS object delete by logging only. Success writes one
 * debug line. Failure prints the local client exception and logs the service error fields, and
 * nothing goes back to the caller.
 */
package com.zenvavia.aiwriter.oss

import android.util.Log
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest
import com.alibaba.sdk.android.oss.model.DeleteObjectResult

class DeleteCallback: OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult> {
    override fun onSuccess(request: DeleteObjectRequest, result: DeleteObjectResult) {
        Log.d("asyncCopyAndDelObject", "success!")
    }

    /**
     * Either exception may be null and each is checked on its own, so both can be logged in one
     * call.
     */
    override fun onFailure(request: DeleteObjectRequest, clientExcepion: ClientException?, serviceException: ServiceException?) {
        // 请求异常。
        if (clientExcepion != null) {
            // 本地异常。
            clientExcepion.printStackTrace()
        }
        if (serviceException != null) {
            // 服务异常。
            Log.e("ErrorCode", serviceException.errorCode)
            Log.e("RequestId", serviceException.requestId)
            Log.e("HostId", serviceException.hostId)
            Log.e("RawMessage", serviceException.rawMessage)
        }
    }
}
