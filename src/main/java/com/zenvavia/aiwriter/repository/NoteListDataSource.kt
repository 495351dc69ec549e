/*
 * Pages notes from a remote source by item key, picking a search query or a label query from
 * listType and sending keyword with it, and reports progress through LiveData. loadInitial fetches
 * the first page and posts loading, success or error to both networkState and initialLoad, plus
 * the reported total to totalCount. loadAfter fetches the page that follows the key of the last
 * item and updates only networkState. A failed load stores a closure that runs the same load
 * again, and retry hands it to the executor once and then clears it.
 */
package com.zenvavia.aiwriter.repository

import android.arch.lifecycle.MutableLiveData
import android.arch.paging.ItemKeyedDataSource
import com.zenvavia.aiwriter.AppLog
import com.zenvavia.aiwriter.api.NoteListRemoteSource
import com.zenvavia.aiwriter.api.subscribeWithCallbacks
import com.zenvavia.aiwriter.room.bean.NoteEntity
import io.reactivex.functions.Action
import java.util.concurrent.Executor

class NoteListDataSource(
    private val noteListApi: NoteListRemoteSource,
    private val keyword: String,
    private val listType: Int,//1 search note, any other value get label note
    private val retryExecutor: Executor
) : ItemKeyedDataSource<String, NoteEntity>() {

    /**
     * Holds the last failed load together with its params and callback; it is null after any
     * success and once retry has taken it.
     */
    private var retryAction: (() -> Unit)? = null
    private val _networkState = MutableLiveData<NetworkState>()
    private val _totalCount = MutableLiveData<Int>()

    val networkState: MutableLiveData<NetworkState>
        get() = _networkState

    /**
     * The key is the note id, so loadAfter receives the id of the last loaded note as params.key.
     */
    override fun getKey(item: NoteEntity): String = item.noteId

    override fun loadInitial(params: ItemKeyedDataSource.LoadInitialParams<String>, callback: ItemKeyedDataSource.LoadInitialCallback<NoteEntity>) {
        // listType 1 selects the search query; any other value, such as 2, falls to the label
        // query with the same keyword.
        val apiCall = if (listType == 1) {
            noteListApi.searchNotes(params.requestedLoadSize, keyword)
        } else {
            noteListApi.getNotesByLabel(params.requestedLoadSize, keyword)
        }

        // update network states.
        _networkState.postValue(NetworkState.loading())
        // Both streams get loading, so indicators driven by initialLoad and by networkState stay
        // in step during the first load.
        initialLoad.postValue(NetworkState.loading())

        apiCall.subscribe({ response ->
            if (response.isSuccess) {
                // A successful response without a result passes an empty first page rather than
                // failing.
                val items: List<NoteEntity> = response.result?.list ?: emptyList()
                // Clearing the stored action makes a later retry call do nothing after a success.
                retryAction = null
                _totalCount.postValue(response.result.totalCount)
                _networkState.postValue(NetworkState.success())
                initialLoad.postValue(NetworkState.success())
                // The callback is answered only on success; on failure it stays unanswered inside
                // retryAction, so a retry can complete the same load.
                callback.onResult(items)
            } else {
                retryAction =
                    { loadInitial(params, callback) }
                // A server failure reports the numeric code as the message, so code 401 becomes
                // "401".
                val error = NetworkState.error(response.errorCode.toString())
                _networkState.postValue(error)
                initialLoad.postValue(error)
            }
        }, { throwable ->
            retryAction = { loadInitial(params, callback) }
            // Errors without a message fall back to "unknown error".
            val error = NetworkState.error(throwable.message ?: "unknown error")
            _networkState.postValue(error)
            initialLoad.postValue(error)
        })
    }

    override fun loadAfter(params: ItemKeyedDataSource.LoadParams<String>, callback: ItemKeyedDataSource.LoadCallback<NoteEntity>) {
        // Only networkState goes to loading here, so initialLoad keeps its last value while pages
        // are appended.
        _networkState.postValue(NetworkState.loading())
        val apiCall = if (listType == 1) {
            // params.key is the noteId of the last loaded item and is sent as the cursor.
            noteListApi.searchNotesBefore(params.requestedLoadSize, keyword, params.key)
        } else {
            noteListApi.getNotesByLabelBefore(params.requestedLoadSize, keyword, params.key)
        }
        // LogOnFinally runs after the request ends, whether it succeeded or failed.
        apiCall.doFinally(LogOnFinally).subscribeWithCallbacks({ response ->
            if (response.isSuccess) {
                val items: List<NoteEntity> = response.result?.list ?: emptyList()
                retryAction = null
                _networkState.postValue(NetworkState.success())
                callback.onResult(items)
            } else {
                retryAction = { loadAfter(params, callback) }
                // Unlike the initial load, this message is prefixed, so code 500 reads "error
                // code: 500".
                _networkState.postValue(NetworkState.error("error code: ${response.errorCode}"))
            }
        }, { throwable ->
            retryAction = { loadAfter(params, callback) }
            _networkState.postValue(NetworkState.error(throwable.message ?: "unknown error"))
        })
    }

    /**
     * Returns without calling the callback, so nothing is ever prepended before the first page.
     */
    override fun loadBefore(params: ItemKeyedDataSource.LoadParams<String>, callback: ItemKeyedDataSource.LoadCallback<NoteEntity>) {
        // ignored, since we only ever append to our initial load
    }


    val totalCount: MutableLiveData<Int>
        get() = _totalCount

    /**
     * State of the initial load, exposed as the refresh state.
     */
    val initialLoad = MutableLiveData<NetworkState>()


    // runs the last failed load again on the retry executor
    fun retry() {
        // The action is taken and cleared before it is scheduled, so two quick retry calls
        // schedule at most one reload.
        val previousRetry = this.retryAction
        retryAction = null
        if (previousRetry != null) {
            retryExecutor.execute(RetryRunnable(previousRetry))
        }
    }

    /**
     * The Action given to doFinally in loadAfter writes one log line each time such a request
     * ends.
     */
    object LogOnFinally : Action {
        override fun run() {
            AppLog.logError("doFinally")
        }
    }

    /**
     * Wraps the stored Kotlin lambda as a Runnable so Executor.execute can run it.
     */
    class RetryRunnable(private val action: () -> Unit) : Runnable {
        override fun run() {
            action()
        }
    }
}
