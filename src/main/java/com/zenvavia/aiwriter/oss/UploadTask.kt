package com.zenvavia.aiwriter.oss

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import com.zenvavia.aiwriter.UserSession
import com.zenvavia.aiwriter.constants.FileType

@Entity(tableName = "upload_task")
data class UploadTask(
    var noteId: String,
    val fileType: FileType,
    val index: Int = 0
) {
    // 以下为可选参数
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var size: Long = 0
    var time: Long = 0
    @ColumnInfo(name = "fileId")
    var tag: String = ""
    var userId: String = UserSession.getUid()
    var fileName: String = ""
    /**
     * Left empty, uploadFile finds no file and reports FileNotExist.
     */
    var filePath: String = ""
}
