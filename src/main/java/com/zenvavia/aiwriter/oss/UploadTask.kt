package com.zenvavia.aiwriter.oss

import com.zenvavia.aiwriter.UserSession
import com.zenvavia.aiwriter.constants.FileType

data class UploadTask(
    var noteId: String,
    val fileType: FileType,
    val index: Int = 0
) {
    // 以下为可选参数
    var size: Long = 0
    var time: Long = 0
    var tag: String = ""
    var userId: String = UserSession.uid
    var fileName: String = ""
    /**
     * Left empty, uploadFile finds no file and reports FileNotExist.
     */
    var filePath: String = ""
}
