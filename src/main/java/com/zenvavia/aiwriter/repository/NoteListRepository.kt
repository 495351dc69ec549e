package com.zenvavia.aiwriter.repository

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.paging.LivePagedListBuilder
import com.zenvavia.aiwriter.AppLog
import com.zenvavia.aiwriter.AppPrefs
import com.zenvavia.aiwriter.api.NoteListRemoteSource
import com.zenvavia.aiwriter.api.subscribeWithCallbacks
import com.zenvavia.aiwriter.clipboard.TimeUtils
import com.zenvavia.aiwriter.model.NoteListBean
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase
import com.zenvavia.aiwriter.room.bean.NoteEntity
import java.util.concurrent.Executors

/**
 * Repository implementation that uses a database PagedList + a boundary callback to return a
 * listing that loads in pages.
 */
class NoteListRepository(val db: RoomAiWriterDatabase,
                      private val noteListApi: NoteListRemoteSource,
                      private val pageSize: Int = 20
) {
    // thread pool used for disk access
    private val diskIOExecutor = Executors.newSingleThreadExecutor()


    /**
     * When refresh is called, we simply run a fresh network request and when it arrives, clear
     * the database table and insert all new items in a transaction.
     *
     *
     * Since the PagedList already uses a database bound data source, it will automatically be
     * updated after the database transaction is finished.
     */
    private fun createRefreshState(): LiveData<NetworkState> {
        val refreshState: MutableLiveData<NetworkState> = MutableLiveData()
        refreshState.value = NetworkState.loading()

        val doOnSubscribe = noteListApi.loadFirstPage(pageSize).doFinally(LogFinallyAction)
        val requestTime = TimeUtils.currentTimeMillis()

        doOnSubscribe.subscribeWithCallbacks({
            // Room rejects queries on the main thread by default. This single-thread executor is
            // also the one given to the boundary callback, so refresh writes and page writes never
            // overlap.
            diskIOExecutor.execute {
                // Clearing and refilling share one transaction, so the paged list never observes
                // the empty table in between.
                db.runInTransaction {
                    db.noteDao().deleteAll()
                    insertResultIntoDb(it.result)
                }
                // Resets the time that onItemAtFrontLoaded sends to when this refresh was asked
                // for, so the next front fetch asks for the changes made since.
                AppPrefs.setNoteListLatestGetTime(requestTime)
                // postValue because this runs on the disk thread, not the main thread.
                refreshState.postValue(NetworkState.success())
            }
        }, {
            refreshState.value = NetworkState.error(it.message)
        })

        return refreshState
    }

    // Applies the server's delete info; on "increment" the returned notes are inserted too.
    private fun insertResultIntoDb(bean: NoteListBean?) {
        // Nothing is written when deleteInfo is null or deleteType is neither "all" nor
        // "increment". With "all", the returned list is not inserted.
        if (bean?.deleteInfo != null) {
            when (bean.deleteInfo!!.deleteType) {
                "all" -> {
                    db.noteDao().deleteAll()
                }
                "increment" -> {
                    // Deletes and inserts are applied together, so observers see one change
                    // instead of a half-updated table.
                    db.runInTransaction {
                        for (noteId in bean.deleteInfo!!.deleteList) {
                            AppLog.logError("delete note -> $noteId")
                            db.noteDao().delete(noteId)
                        }
                        db.noteDao().insert(bean.list)
                    }
                }
            }
        }
    }

    /**
     * Returns a Listing for the given db.
     */
    fun buildListing(): Listing<NoteEntity> {
        // create a boundary callback which will observe when the user reaches to the edges of
        // the list and update the database with extra data.
        val boundaryCallback = NoteBoundaryCallback(noteListApi, this::insertResultIntoDb,
                diskIOExecutor,
                pageSize)
        // we are using a mutable live data to trigger refresh requests which eventually calls
        // refresh method and gets a new live data. Each refresh request by the user becomes a newly
        // dispatched data in refreshTrigger
        val refreshTrigger = MutableLiveData<Unit>()
        // Each value pushed to refreshTrigger starts a new request, and switchMap stops forwarding
        // the previous request's state.
        val refreshState = Transformations.switchMap(refreshTrigger) {
            createRefreshState()
        }

        // create a data source factory from Room
        val dataSourceFactory = db.noteDao().getNotesAsDataSource()
        val builder = LivePagedListBuilder(dataSourceFactory, pageSize)
                .setBoundaryCallback(boundaryCallback)

        // Any assigned value fires the trigger, even null.
        val refreshCallback: (() -> Unit) = {
            refreshTrigger.value = null
        }
        val retryCallback = {
            boundaryCallback.requestHelper.retryAllFailed()
        }

        val liveData = builder.build()

        return Listing(
            totalCount = boundaryCallback.totalCount,
                pagedList = liveData,
                networkState = boundaryCallback.networkState,
                refreshState = refreshState,
                refresh = refreshCallback,
                retry = retryCallback
        )
    }


    companion object {
    }
}
