/*
 * Room row for the notes table, keyed by a noteId the caller supplies, since autoGenerate is off.
 * The label, dot-file, image and record fields are stored as JSON or int columns through
 * AiWriteTypeConverters. Both timestamps default to the current time when the object is built.
 * Equality, hashing and toString use noteId alone, so two notes with the same id but different
 * names or files compare equal and collapse in sets and map keys.
 */
package com.zenvavia.aiwriter.room.bean

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import com.zenvavia.aiwriter.clipboard.TimeUtils
import com.zenvavia.aiwriter.model.FileBean
import com.zenvavia.aiwriter.model.ImagesBean
import java.io.Serializable

@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey(autoGenerate = false)
    var noteId: String
) : Serializable {

    var noteName: String? = null

    var label: List<LabelEntity>? = null

    var dotFiles: FileBean? = null

    var imageFiles: ImagesBean? = null

    var recordFiles: List<FileBean>? = null

    var createTime:Long = TimeUtils.currentTimeMillis()

    var modifyTime:Long = TimeUtils.currentTimeMillis()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NoteEntity) return false
        return noteId == other.noteId
    }

    override fun hashCode(): Int {
        return noteId.hashCode()
    }

    /**
     * Prints only the id, not the file lists or name.
     */
    override fun toString(): String {
        return "NoteEntity(noteId=$noteId)"
    }
}
