/*
 * Runs keyword or label searches over notes as paged listings. Each new query pushed into
 * keywordTrigger makes the repository build a Listing from the query and the current searchType.
 * The public streams then switch to that listing's paged list, refresh state and total count.
 * search and searchByLabel set the type before emitting, so the map reads the matching type. A
 * query equal to currentQuery is dropped without emitting.
 */
package com.zenvavia.aiwriter.viewmodel

import android.app.Application
import android.arch.core.util.Function
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.paging.PagedList
import com.zenvavia.aiwriter.repository.Listing
import com.zenvavia.aiwriter.repository.NetworkState
import com.zenvavia.aiwriter.repository.SearchRepository
import com.zenvavia.aiwriter.api.NoteListRemoteSource
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase
import com.zenvavia.aiwriter.room.bean.LabelEntity
import com.zenvavia.aiwriter.room.bean.NoteEntity

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    private val searchRepository = SearchRepository(RoomAiWriterDatabase.getInstance(application), NoteListRemoteSource.getInstance())

    private val keywordTrigger = MutableLiveData<String>()

    // 1 = keyword search, 2 = label search
    private var searchType = 1

    fun getLabels(): List<LabelEntity> = searchRepository.getLabels()

    private val listing = Transformations.map(keywordTrigger, {
        searchRepository.newPagedList(it, searchType)
    })

    var currentQuery: String = ""

    val pagedList = Transformations.switchMap(listing, PagedListMapper)!!

    private val networkState = Transformations.switchMap(listing, NetworkStateMapper)!!

    val refreshState = Transformations.switchMap(listing,RefreshStateMapper)!!

    val itemCount = Transformations.switchMap(listing, ItemCountMapper)!!

    /**
     * currentQuery starts empty, so search("") on a fresh instance returns false and builds no
     * listing.
     */
    fun search(keyword: String): Boolean {
        // searchType changes even when the query is rejected below. currentQuery is shared by both
        // kinds, so search("x") followed by searchByLabel("x") returns false and keeps the keyword
        // results.
        searchType = 1
        if (currentQuery == keyword) {
            return false
        }
        currentQuery = keyword
        keywordTrigger.value = keyword
        return true
    }

    fun searchByLabel(labelId: String): Boolean {
        searchType = 2
        if (currentQuery == labelId) {
            return false
        }
        currentQuery = labelId
        keywordTrigger.value = labelId
        return true
    }

    fun refresh() {
        // This is null until a first query has built a listing, and in that case nothing is
        // refreshed.
        val listing = this.listing.value
        listing?.refresh?.invoke()
    }

    private object PagedListMapper : Function<Listing<NoteEntity>, LiveData<PagedList<NoteEntity>>> {
        override fun apply(input: Listing<NoteEntity>): LiveData<PagedList<NoteEntity>> {
            return input.pagedList
        }
    }

    private object NetworkStateMapper : Function<Listing<NoteEntity>, LiveData<NetworkState>> {
        override fun apply(input: Listing<NoteEntity>): LiveData<NetworkState> {
            return input.networkState
        }
    }

    private object RefreshStateMapper : Function<Listing<NoteEntity>, LiveData<NetworkState>> {
        override fun apply(input: Listing<NoteEntity>): LiveData<NetworkState> {
            return input.refreshState
        }
    }

    private object ItemCountMapper : Function<Listing<NoteEntity>, LiveData<Int>> {
        override fun apply(input: Listing<NoteEntity>): LiveData<Int> =
                input.totalCount
    }
}
