package com.zenvavia.aiwriter.room.bean

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * The handwriting recognition text of a note, and whether it still has to be uploaded.
 */
@Entity
class RecognizeEntity {
    @PrimaryKey
    var noteId: String = ""
    var language: String = ""
    var recognizeResult: String = ""
    var modifyTime: Long? = null
    var isNeedUpload: Boolean = false
}
