package com.zenvavia.aiwriter.widget.smartrefresh.header

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/**
 * The pull-to-refresh header: a line of text that tells the pull's state. The texts are shared by
 * all headers, so a language switch sets them once.
 */
class ClassicsHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    enum class State { PULLING, RELEASE, REFRESHING, FINISH, FAILED }

    init {
        gravity = Gravity.CENTER
        setState(State.PULLING)
    }

    fun setState(state: State) {
        text = when (state) {
            State.PULLING -> headerPulling
            State.RELEASE -> headerRelease
            State.REFRESHING -> headerRefreshing
            State.FINISH -> headerFinish
            State.FAILED -> headerFailed
        }
    }

    companion object {
        @JvmField var headerPulling = "Pull down to refresh"
        @JvmField var headerRefreshing = "Refreshing..."
        @JvmField var headerLoading = "Loading..."
        @JvmField var headerRelease = "Release to refresh"
        @JvmField var headerFinish = "Refresh finished"
        @JvmField var headerFailed = "Refresh failed"
        @JvmField var headerUpdate = "Last update M-d HH:mm"
        @JvmField var headerSecondary = "Release to open the second floor"
    }
}
