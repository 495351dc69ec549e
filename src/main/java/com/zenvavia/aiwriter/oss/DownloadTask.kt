/*
 * Pairs a source URL with the local file path it downloads to.
 */
package com.zenvavia.aiwriter.oss

data class DownloadTask(val url: String, val targetFilePath: String) {
    var label: String = ""
}
