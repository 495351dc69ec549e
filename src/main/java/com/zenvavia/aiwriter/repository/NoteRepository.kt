/*
 * Keeps notes in the Room database and mirrors each change to the server through NoteRemoteSource,
 * reporting outcomes through LiveData<NetworkState> that the network callbacks post into later. A
 * note whose id starts with "_" exists only locally. Syncing it creates it remotely, swaps in the
 * server id, copies its pen cache to that id and moves its pending upload tasks before uploading
 * files. Notes already on the server are updated, and then their queued files are uploaded through
 * OssFileManager. dispatchAction routes numeric action codes to delete, clear or save-and-sync.
 */
package com.zenvavia.aiwriter.repository

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.zenvavia.aiwriter.AppLog
import com.zenvavia.aiwriter.api.NoteRemoteSource
import com.zenvavia.aiwriter.api.subscribeWithCallbacks
import com.zenvavia.aiwriter.clipboard.TimeUtils
import com.zenvavia.aiwriter.oss.OssFileManager
import com.zenvavia.aiwriter.oss.UploadTask
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase
import com.zenvavia.aiwriter.room.bean.NoteEntity
import com.zenvavia.lib.pen.cache.PenCacheManager
import com.tencent.stat.StatService

class NoteRepository(val db: RoomAiWriterDatabase, private val editNoteApi: NoteRemoteSource) {
    /**
     * 判断是否是本地笔记（未同步到服务器的数据）
     */
    private fun isLocalNote(note: NoteEntity): Boolean {
        // A leading underscore marks a note created offline, so "_12" counts as local and "12" as
        // remote.
        return note.noteId.startsWith("_")
    }

    fun getLastNote(): NoteEntity? {
        val lastNote = db.noteDao().getLastNote()
        // An empty result list yields null instead of failing on index 0.
        return if (lastNote.isNotEmpty()) lastNote[0] else null
    }

    fun saveUploadTask(uploadTask: UploadTask) {
        db.uploadTaskDao().insert(uploadTask)
    }

    fun saveNote(note: NoteEntity) {
        // Upserts by noteId: an existing row with that id is updated, otherwise a new row is
        // inserted.
        if (!db.noteDao().getNote(note.noteId).isEmpty()) {
            db.noteDao().update(note)
        } else {
            db.noteDao().insert(note)
        }
    }

    fun saveAndSync(note: NoteEntity): LiveData<NetworkState> {
        // The local save happens before and independently of the network call, so the returned
        // LiveData reports only the sync outcome.
        saveNote(note)
        return if (isLocalNote(note)) {
            createNote(note)
        } else {
            updateNote(note)
        }
    }

    /**
     * 本地笔记才在服务器上创建
     */
    fun syncLocalNote(note: NoteEntity) {
        if (isLocalNote(note)) {
            // The LiveData from createNote is discarded, so callers of this method receive no
            // result.
            createNote(note)
        }
    }

    /**
     * 先在本地创建好笔记，然后同步到服务器
     *
     */
    private fun createNote(note: NoteEntity): LiveData<NetworkState> {
        StatService.trackCustomEvent(null, "createNote", null)

        val result = MutableLiveData<NetworkState>()
        editNoteApi.createNote(note).subscribeWithCallbacks({
            if (it.isSuccess()) {
                val editResult = it.result
                if (editResult != null) {
                    // The temporary id is kept because the cache copy and task migration below
                    // still look things up under it.
                    val oldNoteId = note.noteId
                    // The row is deleted and re-inserted rather than updated because its noteId
                    // changes to the server-assigned one.
                    db.noteDao().delete(note)
                    note.noteId = editResult.noteId
                    db.noteDao().insert(note)
                    //从服务器获取到note以后，要将缓存到本地的资源移动
                    PenCacheManager.getInstance().copyNote(oldNoteId, note.noteId) { moved ->
                        if (moved) {
                            // Only once the cache has moved is the new note opened; then tasks are
                            // re-keyed and uploadNoteTasks settles the result.
                            PenCacheManager.getInstance().openNote(note.noteId) {
                                migrateUploadTasks(oldNoteId, note.noteId)
                                uploadNoteTasks(note, result)
                            }
                        } else {
                            result.postValue(NetworkState(0, Status.FAILED, "move cache failed"))
                        }
                    }
                    // Skips the generic failure below; a success response with a null result falls
                    // through to it.
                    return@subscribeWithCallbacks
                }
            }
            result.postValue(NetworkState(0, Status.FAILED, "errorCode:${it.errorCode}"))
        }, {
            result.postValue(NetworkState(0, Status.FAILED, it.message))
        })
        return result
    }

    private fun updateNote(note: NoteEntity): LiveData<NetworkState> {
        val result = MutableLiveData<NetworkState>()
        editNoteApi.updateNote(note).subscribeWithCallbacks({
            if (it.isSuccess()) {
                // On server success, the result waits for the file uploads before reporting.
                uploadNoteTasks(note, result)
            } else {
                result.postValue(NetworkState(0, Status.FAILED, "errorCode:${it.errorCode}"))
            }
        }, {
            result.postValue(NetworkState(0, Status.FAILED, it.message))
        })
        return result
    }

    /**
     * 迁移上传任务
     */
    private fun migrateUploadTasks(oldNoteId: String, newNoteId: String) {
        // Each task is copied under the new id with its file name and path rewritten, inserted,
        // and then the old row is deleted so nothing stays under the temporary id.
        val tasks = db.uploadTaskDao().getTasksById(oldNoteId)
        for (task in tasks) {
            val t = UploadTask(newNoteId, task.fileType, task.index)
            t.noteId = newNoteId
            t.userId = task.userId
            t.fileName = PenCacheManager.getInstance().convertFileName(task.fileName, oldNoteId, newNoteId)
            t.filePath = PenCacheManager.getInstance().getFilePath(t.fileName, newNoteId)
            t.time = task.time
            db.uploadTaskDao().insert(t)
            db.uploadTaskDao().delete(task)
        }
    }

    private fun uploadNoteTasks(note: NoteEntity, result: MutableLiveData<NetworkState>) {
        val time = TimeUtils.currentTimeMillis()
        // With no note open in the pen cache, nothing is uploaded and success is reported at once.
        if (PenCacheManager.getInstance().currentNote == null) {
            result.setValue(NetworkState(0, Status.SUCCESS))
            return
        }
        val tasks = db.uploadTaskDao().getTasksById(note.noteId)
        if (tasks.isEmpty()) {
            result.setValue(NetworkState(0, Status.SUCCESS))
            return
        }
        for (task in tasks) {
            // Every task in this round gets the same timestamp.
            task.time = time
        }

        var lastProgress = 0f
        OssFileManager.getInstance().uploadFiles(tasks) { updateTask, resultData, progress, finish ->
            AppLog.logError("upload", "$progress.........$resultData")

            // A task row is deleted only when progress rises, for example 0.25 then 0.5. A
            // callback with null or unchanged progress leaves its task queued.
            if (progress != null && progress > lastProgress) {
                //失败的任务保留，成功的删除
                db.uploadTaskDao().delete(updateTask)
                lastProgress = progress
            }
            //上传完成，上报结果
            if (finish) {
                // Success needs the final progress to be exactly 1.0; finishing at 0.75 reports
                // failure.
                if (progress == 1.0f) {
                    result.postValue(NetworkState(0, Status.SUCCESS))
                } else {
                    result.postValue(NetworkState(0, Status.FAILED, "upload failed"))
                }
            }
        }
    }

    /**
     * Action codes: 2 deletes, 3 clears, 0 saves and syncs. Any other value returns LiveData that
     * never emits. Each result carries the action code as its tag.
     */
    fun dispatchAction(action: Int, note: NoteEntity): LiveData<NetworkState> {
        val result = MutableLiveData<NetworkState>()
        when (action) {
            2 -> {
                return deleteNote(note)

            }
            3 -> {
                return clearNote(note)
            }
            0 -> {
                return saveAndSync(note)
            }
        }
        return result
    }

    fun deleteNote(note: NoteEntity): LiveData<NetworkState> {
        val result = MutableLiveData<NetworkState>()
        // Local notes were never on the server, so they are removed from the database and pen
        // cache without a network call.
        if (isLocalNote(note)) {
            db.noteDao().delete(note)
            PenCacheManager.getInstance().removeNote(note.noteId, true)
            result.postValue(NetworkState(2, Status.SUCCESS))
        } else {
            editNoteApi.deleteNote(note).subscribeWithCallbacks({
                if (it.isSuccess()) {
                    // For remote notes, the row and cache are removed only after the server
                    // confirms the delete.
                    db.noteDao().delete(note)
                    PenCacheManager.getInstance().removeNote(note.noteId, true)
                    result.postValue(NetworkState(2, Status.SUCCESS))
                } else {
                    result.postValue(NetworkState(2, Status.FAILED, "errorCode:${it.errorCode}"))
                }
            }, {
                result.postValue(NetworkState(2, Status.FAILED, it.message))
            })
        }

        return result
    }

    private fun clearNote(note: NoteEntity): LiveData<NetworkState> {
        val result = MutableLiveData<NetworkState>()
        editNoteApi.clearNote(note).subscribeWithCallbacks({
            // Only a non-success response or an error posts anything, and both post RUNNING; a
            // successful clear posts nothing.
            if (!it.isSuccess()) {
                result.postValue(NetworkState(3, Status.RUNNING))
            }
        }, {
            result.postValue(NetworkState(3, Status.RUNNING))
        })
        return result
    }
}
