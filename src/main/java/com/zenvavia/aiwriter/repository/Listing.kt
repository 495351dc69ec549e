package com.zenvavia.aiwriter.repository

import android.arch.lifecycle.LiveData
import android.arch.paging.PagedList

/**
 * What a paged list screen observes and can ask for: the list, how many items the server holds,
 * the state of page loads and of refreshes, and a refresh and a retry.
 */
data class Listing<T>(
    val totalCount: LiveData<Int>,
    val pagedList: LiveData<PagedList<T>>,
    val networkState: LiveData<NetworkState>,
    val refreshState: LiveData<NetworkState>,
    val refresh: () -> Unit,
    val retry: () -> Unit
)
