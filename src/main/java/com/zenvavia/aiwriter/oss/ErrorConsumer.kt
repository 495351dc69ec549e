package com.zenvavia.aiwriter.oss

import com.alibaba.sdk.android.oss.ClientException
import io.reactivex.functions.Consumer

object ErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // Every upstream error is rethrown wrapped in ClientException.
        throw ClientException(throwable)
    }
}
