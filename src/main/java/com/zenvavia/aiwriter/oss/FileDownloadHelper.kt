/*
 * Runs a batch of file downloads as one parallel FileDownloader queue and reports each file's
 * result through a caller callback. downloadFiles resets the shared counters and builds one task
 * per non-empty URL, tagging each task with its DownloadTask. A TaskDownloadListener then calls
 * reportSuccess or reportFailure as each file ends. The counters live in this singleton, so it
 * tracks only one batch at a time.
 */
package com.zenvavia.aiwriter.oss

import android.app.Application
import com.zenvavia.aiwriter.AppLog
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloadSampleListener
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection

object FileDownloadHelper {
    private var successCount = 0
    private var failureCount =0
    private fun createListener(progressCallback: (DownloadTask, Float, Boolean) -> Unit, total: Int) : FileDownloadSampleListener {
        return TaskDownloadListener(progressCallback, total)
    }

    private fun resetCounters(){
        successCount = 0
        failureCount = 0
    }

    /**
     * Sets up FileDownloader for the application with 15-second connect and read timeouts.
     */
    fun init(application: Application){
        FileDownloader.setupOnApplicationOnCreate(application).connectionCreator(FileDownloadUrlConnection.Creator(FileDownloadUrlConnection.Configuration()
            .connectTimeout(15*1000)
            .readTimeout(15*1000))).commit()

    }

    internal fun logMessage(sequence: CharSequence){
        AppLog.logInfo("FileDownloadHelper", sequence.toString())
    }

    fun downloadFiles(files: List<DownloadTask>, progressCallback: (DownloadTask, Float, Boolean)->Unit ){

        resetCounters()
        val tasks = ArrayList<BaseDownloadTask>()
        for (file in files) {
            if (file.url.isNotEmpty()) {
                tasks.add(FileDownloader.getImpl().create(file.url)
                    .setTag(file)
                    .setPath(file.targetFilePath))
            }
        }
        // With no usable URLs, the callback gets a blank DownloadTask with progress 1.0 and
        // finished set to true at once.
        if (tasks.isEmpty()){
            progressCallback(DownloadTask("",""), 1.0f, true)
        }
        // The queue downloads every file again even if it already exists at its target path, and
        // gives each task at most 100 progress callbacks.
        FileDownloadQueueSet(createListener(progressCallback, tasks.size))
            .setForceReDownload(true)
            .setCallbackProgressTimes(100)
            .downloadTogether(tasks)
            .start()
    }

    @Synchronized
    private fun isFinished(total: Int): Boolean{
        // A batch is finished once every task has reported either success or failure.
        return successCount + failureCount == total
    }

    @Synchronized
    internal fun reportSuccess(task: DownloadTask, progressCallback: (DownloadTask, Float, Boolean)->Unit, total: Int){
        synchronized(successCount) {
            successCount++
            progressCallback(task, successCount.toFloat() / total, isFinished(total))
        }
    }

    @Synchronized
    internal fun reportFailure(task: DownloadTask, progressCallback: (DownloadTask, Float, Boolean)->Unit, total: Int){
        synchronized(failureCount) {
            // The fraction counts successes only. For example, with total 4, three successes and
            // one failure give 0.75 and finished true.
            failureCount++
            progressCallback(task, successCount.toFloat() / total, isFinished(total))
        }
    }


    internal fun handleStatus(tag: Any, status: FileDownloadStatus, extraData: Int = 0) {
    }
}
