/*
 * Provides one shared RxJava Action that writes "doFinally" to the error log.
 */
package com.zenvavia.aiwriter.repository

import com.zenvavia.aiwriter.AppLog
import io.reactivex.functions.Action

/**
 * A singleton suffices because run keeps no state between calls.
 */
object LogFinallyAction : Action {
    override fun run() {
        AppLog.logError("doFinally")
    }
}
