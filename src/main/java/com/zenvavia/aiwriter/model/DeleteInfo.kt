/*
 * Pairs a delete type string with a list of string entries.
 */
package com.zenvavia.aiwriter.model

data class DeleteInfo(
    val deleteType: String,
    val deleteList: List<String>
)
