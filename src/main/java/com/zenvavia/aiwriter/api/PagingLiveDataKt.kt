package com.zenvavia.aiwriter.api

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.n
import com.zenvavia.aiwriter.repository.NetworkState

fun PagingRequestHelper.toResourceLiveData(): LiveData<NetworkState> {
    val liveData = n<NetworkState>()
    // Loading takes precedence, so an error is reported only once no request is still running.
    addListener {
        when {
            it.hasRunning() -> liveData.a(NetworkState.loading())
            it.hasError() -> liveData.a(NetworkState.error(findFirstErrorMessage(it)))
            else -> liveData.a(NetworkState.success())
        }
    }
    return liveData
}

private fun findFirstErrorMessage(report: PagingRequestHelper.StatusReport): String? {
    // The message comes from the first RequestType, in declaration order, that has an error. It is
    // null when none of them has a message.
    return PagingRequestHelper.RequestType.values().mapNotNull {
        report.getErrorFor(it)?.message
    }.firstOrNull()
}
