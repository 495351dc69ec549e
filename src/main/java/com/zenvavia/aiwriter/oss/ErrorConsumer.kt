package com.zenvavia.aiwriter.oss

import com.alibaba.sdk.android.oss.ClientException
import io.reactivex.functions.Consumer

object ErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // Every upstream error is printed wrapped in ClientException. A throw here would reach
        // RxJava's global handler and end the app; the caller keeps its placeholder token instead,
        // and the request that needed it fails.
        ClientException(throwable).printStackTrace()
    }
}
