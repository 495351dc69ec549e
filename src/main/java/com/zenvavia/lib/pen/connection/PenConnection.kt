/*
 * Abstract base for a pen link: subclasses implement connecting, battery reads, offline transfer
 * and state queries.
 */
package com.zenvavia.lib.pen.connection

import com.zenvavia.lib.pen.callback.PenCallback
import com.zenvavia.lib.pen.constants.PenConnectState
import com.zenvavia.lib.pen.model.PenInfo

abstract class PenConnection {
    var penInfo: PenInfo? = null
    var callback: PenCallback? = null
    /**
     * Starts as DISCONNECTED until a subclass updates it.
     */
    var connectState = PenConnectState.DISCONNECTED


    abstract fun connect():Boolean
    abstract fun disconnect()
    abstract fun readBattery()
    abstract fun finishOfflineTransfer()
    abstract fun startOfflineTransfer()
    abstract fun queryConnectState():PenConnectState
}
