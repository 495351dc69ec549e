/*
 * Rx helpers that run an Observable on the io scheduler and deliver on the Android main thread,
 * logging each result or error. Each subscription is handed to RxDisposables.
 */
package com.zenvavia.aiwriter.api

import com.zenvavia.aiwriter.AppLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

fun Disposable.manageDisposal() = RxDisposables.dispose(this)

fun <T> Observable<T>.subscribeWithCallbacks(response: (T) -> Unit, throwable: (Throwable) -> Unit) {

    // Both callbacks run on the main thread, and an error ends the stream, so response is not
    // called after throwable.
    this.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    { result ->
                        AppLog.logInfo(result.toString())
                        response(result)
                    },
                    { error ->
                        AppLog.logError(error.toString())
                        throwable(error)
                    }
            ).manageDisposal()
}
