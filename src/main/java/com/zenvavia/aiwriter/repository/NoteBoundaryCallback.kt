package com.zenvavia.aiwriter.repository

import android.arch.lifecycle.MutableLiveData
import android.arch.paging.PagedList
import com.zenvavia.aiwriter.AppPrefs
import com.zenvavia.aiwriter.api.NoteListRemoteSource
import com.zenvavia.aiwriter.api.PagingRequestHelper
import com.zenvavia.aiwriter.api.subscribeWithCallbacks
import com.zenvavia.aiwriter.api.toResourceLiveData
import com.zenvavia.aiwriter.clipboard.TimeUtils
import com.zenvavia.aiwriter.model.NoteListBean
import com.zenvavia.aiwriter.room.bean.NoteEntity
import java.util.concurrent.Executor

/**
 * This boundary callback gets notified when user reaches to the edges of the list for example when
 * the database cannot provide any more data.
 */
class NoteBoundaryCallback(private val noteListApi: NoteListRemoteSource,
                           private val handleResponse: (NoteListBean) -> Unit,
                           private val ioExecutor: Executor,
                           private val pageSize: Int)
    : PagedList.BoundaryCallback<NoteEntity>() {

    /**
     * runIfNotRunning skips a request type that is already in flight, so repeated boundary calls
     * do not start duplicate fetches.
     */
    val requestHelper = PagingRequestHelper(ioExecutor)
    val networkState = requestHelper.toResourceLiveData()

    /**
     * Only the first-page load fills this; it stays unset until onZeroItemsLoaded gets a response.
     */
    val totalCount = MutableLiveData<Int>()

    private fun runHandlerAndCallback(bean: NoteListBean,
                                      callback: PagingRequestHelper.Request.Callback) {
        // Success is recorded only after handleResponse has run on the IO thread, so networkState
        // does not report success before the rows are written.
        ioExecutor.execute {
            handleResponse(bean)
            callback.recordSuccess()
        }
    }

    /**
     * Database returned 0 items. We should query the backend for more items.
     */
    override fun onZeroItemsLoaded() {
        requestHelper.runIfNotRunning(PagingRequestHelper.RequestType.INITIAL) { callback ->
            noteListApi.loadFirstPage(pageSize)
                .subscribeWithCallbacks({
                    totalCount.value = it.result.totalCount
                    runHandlerAndCallback(it.result, callback)
                }, {
                    callback.recordFailure(it)
                })
        }
    }

    /**
     * the database has reached the end of the list.
     */
    override fun onItemAtEndLoaded(itemAtEnd: NoteEntity) {
        requestHelper.runIfNotRunning(PagingRequestHelper.RequestType.AFTER) { callback ->
            val noteListBefore = noteListApi.getNoteListBefore(pageSize, itemAtEnd.noteId)
            // The next page is keyed by the noteId of the last loaded note.
            noteListBefore.subscribeWithCallbacks({
                runHandlerAndCallback(it.result, callback)
            }, {
                callback.recordFailure(it)
            })
        }
    }

    /**
     * The front of the list was reached: fetch the notes changed since the last fetch time
     * and store the new fetch time.
     */
    override fun onItemAtFrontLoaded(itemAtFront: NoteEntity) {
        requestHelper.runIfNotRunning(PagingRequestHelper.RequestType.BEFORE) { callback ->
            // The fetch time stored is when the request is sent, so notes changed while it is in
            // flight are fetched the next time.
            val requestTime = TimeUtils.currentTimeMillis()
            val noteListBefore = noteListApi.getNoteListByTime(pageSize, AppPrefs.getNoteListLatestGetTime())
            noteListBefore.subscribeWithCallbacks({
                runHandlerAndCallback(it.result, callback)
                // The fetch time is stored as soon as the response arrives, while its rows may
                // still be waiting on ioExecutor.
                AppPrefs.setNoteListLatestGetTime(requestTime)
            }, {
                callback.recordFailure(it)
            })
        }
    }
}
