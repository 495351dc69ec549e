/*
 * Holds the status and optional message of a repository operation, plus a tag that only the
 * secondary constructor sets. Equality and hashing use status and msg but ignore tag. As a result,
 * a tagged result compares equal to the shared untagged instances from success() and loading()
 * when status and message match.
 */
package com.zenvavia.aiwriter.repository

class NetworkState(val status: Status, val msg: String? = null) {

    /**
     * NoteRepository puts the dispatchAction code here (0, 2 or 3) so observers can tell which
     * operation reported.
     */
    var tag: Any? = null
        private set

    constructor(tag: Any, status: Status, msg: String? = null) : this(status, msg) {
        this.tag = tag
    }

    companion object {
        /**
         * Every success() call returns this one instance, so callers must not attach state to it
         * or expect a tag.
         */
        private val successState = NetworkState(Status.SUCCESS)
        fun success(): NetworkState {
            return successState
        }
        fun error(msg: String?): NetworkState {
            return NetworkState(Status.FAILED, msg)
        }

        private val runningState = NetworkState(Status.RUNNING)
        fun loading(): NetworkState {
            return runningState
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is NetworkState &&
                this.status == other.status &&
                this.msg == other.msg
    }

    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + (msg?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "NetworkState(tag=$tag, status=$status, msg=$msg)"
    }


}
