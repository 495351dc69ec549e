/*
 * Groups a note id with its dot, record and image path strings.
 */
package com.zenvavia.aiwriter.model

data class EditNoteResult(
    val noteId: String,
    val dotPath: String,
    val recordPath: String,
    val imagePath: String
)
