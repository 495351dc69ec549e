package com.zenvavia.lib.pen.callback

import com.zenvavia.lib.pen.model.DotUnit

/**
 * A screen's view of the pen's offline data: how much there is, each dot, and the transfer's
 * progress in percent.
 */
interface PenListener {
    fun onOfflineDataCount(count: Int)
    fun onOfflineDataReceive(dot: DotUnit)
    fun onOfflineDataReceiveProgress(progress: Int)
}
