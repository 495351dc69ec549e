/*
 * Carries a pen's battery level, connection state and live dots, and an offline transfer's dot
 * count, dots and progress.
 */
package com.zenvavia.lib.pen.callback

import com.zenvavia.lib.pen.constants.PenConnectState
import com.zenvavia.lib.pen.model.DotUnit

/**
 * What a pen connection reports to PenManager.
 */
interface PenCallback {
    fun onBatteryLevel(batteryLevel: Int)
    fun onConnectStateChanged(state: PenConnectState)
    fun onDot(dot: DotUnit)
    fun onOfflineDataCount(count: Int)
    fun onOfflineDot(dot: DotUnit)
    fun onOfflineProgress(progress: Int)
}
