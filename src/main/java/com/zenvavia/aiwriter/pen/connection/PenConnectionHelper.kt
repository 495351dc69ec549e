package com.zenvavia.aiwriter.pen.connection

import com.zenvavia.aiwriter.AppPrefs

/**
 * What the app does each time a pen connects.
 */
object PenConnectionHelper {
    /** A new connection may warn about a low battery again. */
    fun onPenConnected() {
        AppPrefs.setLowBatteryDialogShown(false)
    }
}
