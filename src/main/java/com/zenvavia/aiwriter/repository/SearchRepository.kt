/*
 * Builds paged note listings from the remote source and reads labels from the Room database.
 * newPagedList connects a NoteListDataSourceFactory to a LivePagedList. It derives the refresh,
 * network and total-count streams by switching to the data source the factory created most
 * recently, so they follow any source that replaces an invalidated one. The returned refresh and
 * retry actions act on that latest source.
 */
package com.zenvavia.aiwriter.repository

import android.arch.core.util.Function
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.paging.LivePagedListBuilder
import android.arch.paging.PagedList
import com.zenvavia.aiwriter.api.NoteListRemoteSource
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase
import com.zenvavia.aiwriter.room.bean.LabelEntity
import com.zenvavia.aiwriter.room.bean.NoteEntity
import java.util.concurrent.Executors

class SearchRepository(private val db: RoomAiWriterDatabase, private val noteListApi: NoteListRemoteSource) {
    private val singleExecutor = Executors.newSingleThreadExecutor()
    /**
     * Shared by page fetches and retries; up to five loads run at once.
     */
    private val networkExecutor = Executors.newFixedThreadPool(5)

    companion object {
        private const val NETWORK_PAGE_SIZE =
            20
        private const val PREFETCH_PAGE_SIZE =
            20
    }

    fun newPagedList(keyword: String, listType: Int): Listing<NoteEntity> {
        val dataSourceFactory = NoteListDataSourceFactory(noteListApi, keyword, listType, networkExecutor)
        // Placeholders are on, and page size and prefetch distance are both 20, so the next page
        // is requested once the visible position comes within 20 items of the loaded end.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(true)
            .setPageSize(NETWORK_PAGE_SIZE)
            .setPrefetchDistance(PREFETCH_PAGE_SIZE)
            .build()
        val livePagedList = LivePagedListBuilder(
            dataSourceFactory,
            config
        )// fetch pages on the network pool
            .setFetchExecutor(networkExecutor)
            .build()

        // switchMap subscribes again whenever the factory posts a new source, leaving the old
        // source's LiveData behind.
        val refreshState = Transformations.switchMap(dataSourceFactory.sourceLiveData,
            RefreshStateMapper()
        )
        val totalCount =
            Transformations.switchMap(dataSourceFactory.sourceLiveData,
                TotalCountMapper()
            )
        val networkState =
            Transformations.switchMap(dataSourceFactory.sourceLiveData,
                NetworkStateMapper()
            )
        return Listing(
            totalCount = totalCount,
            pagedList = livePagedList,
            networkState = networkState,
            refreshState = refreshState,
            refresh = RefreshAction(dataSourceFactory),
            retry = RetryAction(dataSourceFactory)
        )
    }

    /**
     * Returns labels straight from the DAO, synchronously, on the caller's thread.
     */
    fun getLabels():List<LabelEntity>{
        return db.labelDao().labels
    }
    /**
     * input!! relies on sourceLiveData holding only sources posted by create, none of which are
     * null.
     */
    class TotalCountMapper : Function<NoteListDataSource, LiveData<Int>> {
        override fun apply(input: NoteListDataSource?): MutableLiveData<Int> {
            return input!!.totalCount

        }
    }

    class NetworkStateMapper : Function<NoteListDataSource, LiveData<NetworkState>> {
        override fun apply(input: NoteListDataSource?): MutableLiveData<NetworkState> {
            return input!!.networkState
        }

    }

    class RefreshStateMapper : Function<NoteListDataSource, LiveData<NetworkState>> {
        override fun apply(input: NoteListDataSource?): MutableLiveData<NetworkState> {
            return input!!.initialLoad
        }
    }

    /**
     * Invalidating the current source makes the paging library call factory.create again; the new
     * source is posted, the switchMap streams move to it, and loadInitial starts over.
     */
    class RefreshAction(private val factory: NoteListDataSourceFactory) : () -> Unit {
        override fun invoke() {
            return refresh()
        }

        /**
         * The cast yields null before the first create, so refresh does nothing at that point.
         */
        private fun refresh() {
            (factory.sourceLiveData.value as? NoteListDataSource)?.invalidate()
        }
    }

    class RetryAction(private val factory: NoteListDataSourceFactory) : () -> Unit {
        override fun invoke() {
            return retry()
        }

        /**
         * Delegates to the latest source; nothing runs if its last load succeeded or was already
         * retried.
         */
        private fun retry() {
            (factory.sourceLiveData.value as? NoteListDataSource)?.retry()
        }
    }
}
