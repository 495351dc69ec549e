/*
 * Serializable, mutable file record whose fields all start at false, zero or an empty string.
 */
package com.zenvavia.aiwriter.model

import java.io.Serializable

class FileBean: Serializable {
    var isNew: Boolean = false
    var modifyTime: Long = 0
    var id:String = ""
    var name: String = ""
    var url: String = ""
    var fileUrl: String = ""
    var objectKey: String = ""
}
