/*
 * Uploads local files to an OSS bucket and deletes them there, using one shared client built when
 * the singleton is created. Each upload builds a put request whose object key is a prefix chosen
 * by file type plus the file name, with CRC64 checking and a server callback carrying the task's
 * fields. Results from the asynchronous client update shared success and failure counters. The
 * caller's callback then receives the task, a message, the success ratio and whether every file
 * has finished. uploadFiles resets the counters before each batch, so overlapping batches share
 * one count.
 */
package com.zenvavia.aiwriter.oss

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest
import com.alibaba.sdk.android.oss.model.OSSRequest
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.zenvavia.aiwriter.AIWriteApplication
import com.zenvavia.aiwriter.AppLog
import com.zenvavia.aiwriter.AppPrefs
import com.zenvavia.aiwriter.BuildConfig
import com.zenvavia.aiwriter.constants.FileType
import java.io.File

class OssFileManager {

    /**
     * Set once by initClient from the init block, and every request goes through it.
     */
    private lateinit var ossClient: OSSClient
    /**
     * Counters shared by all uploads since the last uploadFiles call; when successCount +
     * failureCount equals total, the batch counts as complete.
     */
    private var successCount: Int = 0
    private var failureCount: Int = 0

    companion object {
        private val mInstance = OssFileManager()
        fun getInstance() = mInstance
    }

    /**
     * Success path: it increments successCount and reports the ratio. For example, the second
     * success of 4 gives 0.5, and done becomes true once successes plus failures equal total.
     */
    @Synchronized
    private fun notifyUploadCallback(
        task: UploadTask,
        callback:(UploadTask, String?, Float?, Boolean)->Unit,
        extString: String,
        total: Int
    ) {
        synchronized(successCount) {
            AppLog.logInfo("OssFileManager", "Callback:  + $extString")
            successCount++
            callback(task, extString, successCount.toFloat() / total.toFloat(), isAllCompleted(total))
        }
    }

    @Synchronized
    private fun notifyFailureCallback(
        task: UploadTask,
        callback:(UploadTask, String?, Float?, Boolean)->Unit,
        extString: String,
        total: Int
    ) {
        // Progress here is still the success ratio, so 1 success and 1 failure out of 2 sends 0.5
        // with completion true.
        synchronized(failureCount) {
            failureCount++
            callback(task, extString, successCount.toFloat() / total.toFloat(), isAllCompleted(total))
        }
    }

    @Synchronized
    private fun isAllCompleted(total: Int) = successCount + failureCount == total

    private fun buildPutRequest(task: UploadTask): PutObjectRequest {
        val prefix = when(task.fileType) {
            FileType.AUDIO_FILE -> AppPrefs.getOssAudioFilePrefix()
            FileType.IMG_FILE -> AppPrefs.getOssImgFilePrefix()
            else -> AppPrefs.getOssDotFilePrefix()
        }
        // The object key is prefix/fileName, so prefix audio and name a.mp3 give audio/a.mp3.
        // deleteObject builds the same key, which lets it remove what was uploaded.
        val put = PutObjectRequest(AppPrefs.getOssBucket(), "$prefix/${task.fileName}", task.filePath)
        put.setCRC64(OSSRequest.CRC64Config.YES)
        // OSS fills the ${x:...} placeholders in the callback body from callbackVars below, so
        // each key there has to match a placeholder name here.
        put.callbackParam = hashMapOf(
            "callbackUrl" to BuildConfig.OSS_CALLBACK_URL,
            "callbackBody" to "userId=\${x:userId}&fileType=\${x:fileType}&noteId=\${x:noteId}&fileName=\${x:fileName}" +
                    "&time=\${x:time}&appId=\${x:appId}"
        )
        put.callbackVars = hashMapOf(
            "x:userId" to task.userId,
            "x:fileType" to task.fileType.value.toString(),
            "x:noteId" to task.noteId,
            "x:fileName" to task.fileName,
            "x:time" to task.time.toString(),
            "x:appId" to "YOUR_APP_ID"
        )
        put.progressCallback = ProgressCallback<PutObjectRequest>(task)
        return put
    }

    private fun initClient() {
        val credentialProvider = OssCredentialProvider()
        val conf = ClientConfiguration().apply {
            connectionTimeout = 15 * 1000 // 连接超时，15秒
            socketTimeout = 15 * 1000 // Socket超时，15秒
            maxConcurrentRequest = 5 // 最大并发请求数，5个
            maxErrorRetry = 2 // 失败后最大重试次数，2次
            // Sets the Host header to the host part of the endpoint URI.
            ipWithHeader = java.net.URI(BuildConfig.OSS_ENDPOINT).host // Host header when the endpoint is an address
        }

        ossClient = OSSClient(AIWriteApplication.getInstance(), BuildConfig.OSS_ENDPOINT, credentialProvider, conf)
        OSSLog.enableLog()
    }

    init {
        initClient()
    }

    /**
     * 删除已上传到OSS的文件
     */
    fun deleteObject(task: UploadTask) {
        val prefix = when(task.fileType) {
            FileType.AUDIO_FILE -> AppPrefs.getOssAudioFilePrefix()
            FileType.IMG_FILE -> AppPrefs.getOssImgFilePrefix()
            else -> AppPrefs.getOssDotFilePrefix()
        }
        val del = DeleteObjectRequest(AppPrefs.getOssBucket(), "$prefix/${task.fileName}")
        // The delete is fire-and-forget, and DeleteCallback only logs its result.
        ossClient.asyncDeleteObject(del, DeleteCallback())
    }

    /**
     * 上传本地文件
     */
    fun uploadFile(
        task: UploadTask,
        callback:(UploadTask, String?, Float?, Boolean)->Unit = { _, _, _, _ -> },
        total: Int = 1
    ) {
        val start = System.currentTimeMillis()
        val localFile = File(task.filePath)
        // A missing or empty file is not uploaded but is reported through the success path. It
        // still advances successCount and lets the batch reach completion.
        if (!localFile.exists()) {
            AppLog.logWarn("AsyncPutFile", "FileNotExist")
            AppLog.logWarn("LocalFile", localFile.toString())
            notifyUploadCallback(task, callback, "FileNotExist", total)
            return
        }
        if (localFile.length() == 0L) {
            AppLog.logWarn("OssFileManager", "empty file")
            notifyUploadCallback(task, callback, "empty file", total)
            return
        }
        val put = buildPutRequest(task)
        // 异步上传
        ossClient.asyncPutObject(put, object: OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                AppLog.logInfo("OssFileManager", "${task.fileName}...UploadSuccess")
                AppLog.logDebug("OssFileManager", result.eTag )
                AppLog.logDebug("OssFileManager", result.requestId )
                val cost = System.currentTimeMillis() - start
                OSSLog.logDebug("upload cost: ${(cost / 1000f)}")

                // The body returned by the server callback becomes the message passed to the
                // caller.
                val extString = result.serverCallbackReturnBody
                notifyUploadCallback(task, callback, extString, total)
            }
            override fun onFailure(request: PutObjectRequest, clientException: ClientException?, serviceException: ServiceException?) {
                var extString = ""
                // 请求异常。
                if (clientException != null) {
                    // 本地异常。
                    clientException.printStackTrace()
                    extString = clientException.toString()
                }
                // If both exceptions are present, the service exception's text overwrites the
                // client one.
                if (serviceException != null) {
                    // 服务异常。
                    AppLog.logError("ErrorCode", serviceException.errorCode)
                    AppLog.logError("RequestId", serviceException.requestId)
                    AppLog.logError("HostId", serviceException.hostId)
                    AppLog.logError("RawMessage", serviceException.rawMessage)
                    extString = serviceException.toString()
                }
                notifyFailureCallback(task, callback, extString, total)
            }
        })
    }

    /**
     * 批量上传文件
     */
    fun uploadFiles(files: List<UploadTask>, callback: (UploadTask, String?, Float?, Boolean)->Unit) {
        // Counters are reset before any upload starts. total is the list size, so an empty list
        // starts nothing and never calls back.
        successCount = 0
        failureCount = 0
        files.forEach { uploadFile(it, callback, files.size) }
    }
}
