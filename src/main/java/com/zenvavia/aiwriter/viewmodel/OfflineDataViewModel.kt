/*
 * Collects a note written without a connection and saves it either as a new note or merged into
 * the most recent stored note. The note and its timestamps are created at construction, and
 * existingNote is read from the repository at the same time. save picks a path from isNewNote.
 * Both paths queue upload tasks for the pen cache files and then post a note into saveResult.
 * Posting drives repository.saveAndSync through a map, and networkState flattens the LiveData that
 * call returns.
 */
package com.zenvavia.aiwriter.viewmodel

import android.app.Application
import android.arch.core.util.Function
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import com.zenvavia.aiwriter.CacheMerger
import com.zenvavia.aiwriter.clipboard.TimeUtils
import com.zenvavia.aiwriter.api.NoteRemoteSource
import com.zenvavia.aiwriter.constants.FileType
import com.zenvavia.aiwriter.oss.UploadTask
import com.zenvavia.aiwriter.repository.NetworkState
import com.zenvavia.aiwriter.repository.NoteRepository
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase
import com.zenvavia.aiwriter.room.bean.NoteEntity
import com.zenvavia.lib.pen.cache.PenCacheManager

class OfflineDataViewModel(application: Application) : AndroidViewModel(application) {

    val note = NoteEntity(EditNoteViewModel.NoteTitleHelper.timestampSuffix())
    var isNewNote: Boolean = true

    private val repository = NoteRepository(RoomAiWriterDatabase.getInstance(application) ,NoteRemoteSource.getInstance())

    init {
        note.createTime = TimeUtils.currentTimeMillis()
        note.modifyTime = TimeUtils.currentTimeMillis()
    }

    /**
     * This must stay below the repository declaration, because Kotlin runs property initializers
     * in textual order and repository would still be null here otherwise.
     */
    var existingNote: NoteEntity? = repository.getLastNote()
        private set

    private val saveResult = MutableLiveData<NoteEntity>()

    /**
     * The map only calls saveAndSync while networkState has an active observer; a note posted with
     * no observer is saved once one attaches, and only the latest posted value is used.
     */
    private val saveSource = Transformations.map(saveResult) {
        repository.saveAndSync(it)
    }

    val networkState = Transformations.switchMap(saveSource, PassThroughMapper)

    private fun uploadFiles(tag: String) {
        // Both upload tasks get this same time value, which ties the dot file and its thumbnail to
        // one call.
        val jobGroupId = TimeUtils.currentTimeMillis()
        PenCacheManager.getInstance().openNote(tag) { noteCacheModel ->
            val noteFile = noteCacheModel.cacheFile
            repository.saveUploadTask(UploadTask(tag, FileType.DOT_FILE).apply {
                fileName = noteFile.name
                filePath = noteFile.path
                time = jobGroupId
            })
            val thumbnailFile = noteCacheModel.thumbnailFile
            repository.saveUploadTask(UploadTask(tag, FileType.IMG_FILE).apply {
                fileName = thumbnailFile.name
                filePath = thumbnailFile.path
                time = jobGroupId
            })
        }
    }

    private fun saveNewNote() {
        if (note.noteName.isNullOrEmpty()) {
            note.noteName = EditNoteViewModel.NoteTitleHelper.defaultTitle()
        }
        val now = TimeUtils.currentTimeMillis()
        // This overwrites the timestamps set in init, so createTime reflects the save rather than
        // the construction of the ViewModel.
        note.createTime = now
        note.modifyTime = now
        uploadFiles(note.noteId)
        saveResult.value = note
    }

    // Merges into the existing note, then uploads and saves that note
    private fun updateExistingNote() {
        // With no stored note to merge into, a save that is not marked new falls back to saving
        // the current note as a new one.
        if (existingNote == null) {
            saveNewNote()
            return
        }
        existingNote?.let {
            CacheMerger.mergeNotes(it.noteId, note.noteId) {
                uploadFiles(it.noteId)
                it.modifyTime = TimeUtils.currentTimeMillis()
                saveResult.value = it
            }
        }
    }

    fun save() {
        if (isNewNote) {
            saveNewNote()
        } else {
            updateExistingNote()
        }
    }

    private object PassThroughMapper: Function<LiveData<NetworkState>, LiveData<NetworkState>> {
        override fun apply(data: LiveData<NetworkState>): LiveData<NetworkState> {
            return data
        }
    }
}
