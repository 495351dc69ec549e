package com.zenvavia.aiwriter.room.bean

import java.io.Serializable

/**
 * Serializable because NoteEntity, which holds a list of these, is Serializable.
 */
data class LabelEntity(
    var id:String,
    var content:String
) : Serializable
