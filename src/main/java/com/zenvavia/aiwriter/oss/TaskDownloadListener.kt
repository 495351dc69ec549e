/*
 * Listens to a FileDownloader queue, logging each lifecycle event with the task's tag and turning
 * the end states into counter updates in FileDownloadHelper. Completion goes to reportSuccess and
 * errors go to reportFailure. Both calls pass on the callback and batch size given at
 * construction, so the helper can compute progress and detect the end of the batch.
 */
package com.zenvavia.aiwriter.oss

import android.text.Html
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadSampleListener
import com.liulishuo.filedownloader.util.FileDownloadUtils

internal class TaskDownloadListener(private val progressCallback: (DownloadTask, Float, Boolean) -> Unit, private val total: Int) :
    FileDownloadSampleListener() {

    override fun connected(task: BaseDownloadTask?, etag: String?, isContinue: Boolean, soFarBytes: Int, totalBytes: Int) {
        super.connected(task, etag, isContinue, soFarBytes, totalBytes)
        FileDownloadHelper.logMessage(String.format("[connected] tag[%s] %s %B %d/%d", task!!.tag, etag, isContinue, soFarBytes, totalBytes))
    }

    override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
        FileDownloadHelper.logMessage(String.format("[progress] tag[%s] %d/%d", task.tag, soFarBytes, totalBytes))
    }


    override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
        FileDownloadHelper.logMessage(String.format("[paused] tag[%s] %d/%d", task.tag, soFarBytes, totalBytes))
        FileDownloadHelper.logMessage(String.format("############################## %s", task.tag))
    }

    override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
        FileDownloadHelper.logMessage(String.format("[pending] tag[%s] %d/%d", task.tag, soFarBytes, totalBytes))
    }

    override fun error(task: BaseDownloadTask, throwable: Throwable) {
        // The error text and stack trace are parsed by Html.fromHtml before logging, so any markup
        // in them is interpreted rather than kept literally.
        FileDownloadHelper.logMessage(Html.fromHtml(String.format("[error] tag[%s] %s %s", task.tag, throwable, FileDownloadUtils.getStack(throwable.stackTrace, false))))

        FileDownloadHelper.logMessage(String.format("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! %s", task.tag))

        FileDownloadHelper.handleStatus(task.tag, FileDownloadStatus.DOWNLOAD_ERROR)
        // The cast holds because downloadFiles tags every task with its DownloadTask.
        FileDownloadHelper.reportFailure(task.tag as DownloadTask, progressCallback, total)
    }

    override fun completed(task: BaseDownloadTask) {
        // Counts this file as a success. The progress passed on is the success count divided by
        // total.
        FileDownloadHelper.reportSuccess(task.tag as DownloadTask, progressCallback, total)
    }

}
