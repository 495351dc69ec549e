/*
 * Holds one id string, the only value this result carries.
 */
package com.zenvavia.aiwriter.model

data class UploadResult(
    val id: String
)
