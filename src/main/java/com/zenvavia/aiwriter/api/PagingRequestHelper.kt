package com.zenvavia.aiwriter.api

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * Runs at most one request of each type (first page, page before, page after) at a time, keeps
 * the last failure of each type for a retry, and tells its listeners the status after each change.
 */
class PagingRequestHelper(private val retryService: Executor) {

    enum class RequestType { INITIAL, BEFORE, AFTER }

    interface Request {
        fun run(callback: Callback)

        /** Hands a request's outcome back to its helper; only the first call counts. */
        class Callback internal constructor(private val type: RequestType, private val helper: PagingRequestHelper,
                                            private val request: Request) {
            @Volatile
            private var called = false

            fun recordSuccess() {
                if (!called) {
                    called = true
                    helper.finish(type, request, null)
                }
            }

            fun recordFailure(throwable: Throwable) {
                if (!called) {
                    called = true
                    helper.finish(type, request, throwable)
                }
            }
        }
    }

    class StatusReport internal constructor(private val running: Set<RequestType>,
                                            private val errors: Map<RequestType, Throwable>) {
        fun hasRunning() = running.isNotEmpty()
        fun hasError() = errors.isNotEmpty()
        fun getErrorFor(type: RequestType): Throwable? = errors[type]
    }

    private val running = HashSet<RequestType>()
    private val failed = HashMap<RequestType, Pair<Request, Throwable>>()
    private val listeners = CopyOnWriteArrayList<(StatusReport) -> Unit>()

    fun addListener(listener: (StatusReport) -> Unit): Boolean = listeners.add(listener)

    /** @return false when a request of this type is already running */
    fun runIfNotRunning(type: RequestType, request: (Request.Callback) -> Unit): Boolean =
        start(type, object : Request {
            override fun run(callback: Request.Callback) = request(callback)
        })

    private fun start(type: RequestType, request: Request): Boolean {
        val report = synchronized(this) {
            if (!running.add(type)) return false
            failed.remove(type)
            report()
        }
        notify(report)
        request.run(Request.Callback(type, this, request))
        return true
    }

    private fun finish(type: RequestType, request: Request, throwable: Throwable?) {
        val report = synchronized(this) {
            running.remove(type)
            if (throwable != null) failed[type] = Pair(request, throwable)
            report()
        }
        notify(report)
    }

    /** Runs every failed request again on the retry executor. */
    fun retryAllFailed() {
        val toRetry = synchronized(this) { failed.toList().also { failed.clear() } }
        toRetry.forEach { (type, failure) -> retryService.execute { start(type, failure.first) } }
    }

    private fun report() = StatusReport(HashSet(running), failed.mapValues { it.value.second })

    private fun notify(report: StatusReport) = listeners.forEach { it(report) }
}
