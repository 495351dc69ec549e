package com.zenvavia.aiwriter.room

import android.content.Context

/**
 * The names the user gave pens, kept by MAC address.
 */
object PenDaoUtils {
    /** @return the stored name for this pen, or [name] when the user never renamed it */
    fun getPenName(context: Context, name: String?, mac: String): String? =
        RoomAiWriterDatabase.getInstance(context).penDao().getPenByMacAddress(mac)?.name ?: name
}
