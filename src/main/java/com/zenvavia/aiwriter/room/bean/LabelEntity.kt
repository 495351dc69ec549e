/*
 * Room row for the labels table, keyed by id; notes also embed these rows as JSON lists.
 */
package com.zenvavia.aiwriter.room.bean

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "labels")
data class LabelEntity(
    @PrimaryKey
    var id:String,
    var content:String
) : Serializable
