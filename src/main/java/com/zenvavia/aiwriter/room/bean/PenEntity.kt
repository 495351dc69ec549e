package com.zenvavia.aiwriter.room.bean

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * A name the user gave a pen, kept by its MAC address.
 */
@Entity
class PenEntity {
    @PrimaryKey
    var penId: String = ""
    var name: String? = null
    var macAddress: String? = null
}
