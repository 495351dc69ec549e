package com.zenvavia.aiwriter.api

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Keeps the app's running subscriptions, so that they can be let go of together later; keeping
 * one does not cancel its request.
 */
object RxDisposables {
    private val disposables = CompositeDisposable()

    fun dispose(disposable: Disposable) {
        disposables.add(disposable)
    }
}
