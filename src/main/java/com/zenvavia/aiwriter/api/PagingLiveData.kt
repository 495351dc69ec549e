/*
 * Turns the status reports of a PagingRequestHelper into a LiveData stream of NetworkState values.
 */
package com.zenvavia.aiwriter.api

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.zenvavia.aiwriter.repository.NetworkState

fun PagingRequestHelper.toResourceLiveData(): LiveData<NetworkState> {
    val liveData = MutableLiveData<NetworkState>()
    addListener {
        when {
            // A running request takes priority over errors, so a report with both posts loading.
            // postValue lets the listener run on any thread.
            it.hasRunning() -> liveData.postValue(NetworkState.loading())
            it.hasError() -> liveData.postValue(NetworkState.error(findFirstErrorMessage(it)))
            else -> liveData.postValue(NetworkState.success())
        }
    }
    return liveData
}

private fun findFirstErrorMessage(report: PagingRequestHelper.StatusReport): String? {
    // Checks request types in declaration order and returns the first non-null error message, or
    // null if none has one.
    return PagingRequestHelper.RequestType.values().mapNotNull {
        report.getErrorFor(it)?.message
    }.firstOrNull()
}
