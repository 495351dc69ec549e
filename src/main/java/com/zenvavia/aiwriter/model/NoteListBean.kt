/*
 * One page of notes: the counts, the current page, the delete info and the NoteEntity rows.
 */
package com.zenvavia.aiwriter.model

import com.zenvavia.aiwriter.room.bean.NoteEntity

data class NoteListBean(
    val totalCount: Int,
    val currentPage: Int,
    val pageCount: Int,
    val deleteInfo: DeleteInfo,
    val list: List<NoteEntity>
)
