package com.zenvavia.aiwriter.pen.handler

import android.content.Context
import android.content.Intent
import com.zenvavia.aiwriter.activity.EditNoteActivity
import com.zenvavia.lib.pen.PenManager
import com.zenvavia.lib.pen.constants.PenConnectState

/**
 * Replays what the pen wrote before a screen took its dots: once the pen is connected and dots
 * are waiting in PenManager's queue, the editor opens and draws them.
 */
object PenReplayHandler {
    @JvmStatic
    fun handle(state: PenConnectState, context: Context) {
        if (state == PenConnectState.CONNECTED && PenManager.getInstance().hasCachedDots()) {
            context.startActivity(Intent(context, EditNoteActivity::class.java))
        }
    }
}
