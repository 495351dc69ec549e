/*
 * Backs the note editor for one NoteEntity: saving, deleting, clearing, recording audio and
 * fetching the note's files. Save, delete and clear set a numeric code on operationTrigger, which
 * repository.dispatchAction turns into a LiveData that result follows through switchMap. Download
 * progress goes to mutableResult instead. Recorded audio is appended to the note's recordFiles,
 * and an UploadTask is inserted into the database. The note is persisted only through saveNote, so
 * changes made by addRecordFile stay in memory until a later save.
 */
package com.zenvavia.aiwriter.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import com.zenvavia.aiwriter.AIWriteApplication
import com.zenvavia.aiwriter.AppLog
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.api.NoteRemoteSource
import com.zenvavia.aiwriter.clipboard.AudioRecorderHelper
import com.zenvavia.aiwriter.clipboard.TimeUtils
import com.zenvavia.aiwriter.constants.FileType
import com.zenvavia.aiwriter.model.FileBean
import com.zenvavia.aiwriter.oss.DownloadTask
import com.zenvavia.aiwriter.oss.FileDownloadHelper
import com.zenvavia.aiwriter.oss.UploadTask
import com.zenvavia.aiwriter.repository.NetworkState
import com.zenvavia.aiwriter.repository.NoteRepository
import com.zenvavia.aiwriter.repository.Status
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase
import com.zenvavia.aiwriter.room.bean.NoteEntity
import com.zenvavia.lib.pen.cache.PenCacheManager
import com.czt.mp3recorder.Mp3Recorder
import java.io.File

class EditNoteViewModel(val note:NoteEntity,application: Application) : AndroidViewModel(application) {

    private val repository: NoteRepository
    /**
     * Codes used here are 0 after a save, 2 for delete and 3 for clear; their effect is decided by
     * dispatchAction.
     */
    private val operationTrigger: MutableLiveData<Int> = MutableLiveData()
    private val apiResult: LiveData<LiveData<NetworkState>>
    val result: LiveData<NetworkState>

    /**
     * Separate from result so download progress does not pass through the repository.
     */
    val mutableResult = MutableLiveData<NetworkState>()

    var isDirty: Boolean = false
    var isRecording: Boolean = false
    /**
     * Set by downloadMissingFiles only when stale pngs are found or the dot file is missing, not
     * for missing record files alone.
     */
    var isDownloading: Boolean = false
    var isUploading: Boolean = false
    /** Whether the strokes are recognised as text once the note is saved. */
    var needRecognize: Boolean = true
    /** Whether the note's strokes are being replayed. */
    var isReplaying: Boolean = false

    init {
        repository = NoteRepository(RoomAiWriterDatabase.getInstance(application), NoteRemoteSource.getInstance())
        // Each new code runs repository.dispatchAction. The switchMap follows only the LiveData from
        // the latest code, and nothing runs until result is observed.
        apiResult = Transformations.map(operationTrigger) {
            return@map repository.dispatchAction(operationTrigger.value!!,note)
        }
        result = Transformations.switchMap(apiResult) {
            return@switchMap it
        }
        // A zero createTime is treated as unset, and both timestamps are stamped with the current
        // time.
        if (note.createTime == 0L) {
            note.createTime = TimeUtils.currentTimeMillis()
            note.modifyTime = TimeUtils.currentTimeMillis()
        }
    }

    /**
     * The audio file comes from PenCacheManager's current note, not from this.note. Null is
     * returned when there is no current note, no file can be created, or startRecording throws.
     * The file joins this note only when addRecordFile is called.
     */
    fun recordAudio(onAudioRecordingCallback: Mp3Recorder.Callback):File?{
        val note = PenCacheManager.getInstance().currentNote ?: return null
        val audio = note.createAudioFile() ?: return null
        try {
            AudioRecorderHelper.startRecording(audio,onAudioRecordingCallback)
            return audio
        }catch (e: Exception){
            e.printStackTrace()
        }
        return null
    }

    fun enqueueUpload(uploadTask:UploadTask){
        repository.saveUploadTask(uploadTask)
    }

    fun saveNote() {
        if (note.noteName.isNullOrEmpty()){
            note.noteName = NoteTitleHelper.defaultTitle()
        }
        note.modifyTime = TimeUtils.currentTimeMillis()
        repository.saveNote(note)
    }

    /**
     * Saves locally and then fires code 0, which only reaches dispatchAction while result is
     * observed; returns whether a save happened.
     */
    fun saveIfDirty():Boolean {
        if (isDirty) {
            saveNote()
            operationTrigger.value = 0
            return true
        }
        return false
    }

    fun triggerDelete() {
        operationTrigger.value = 2
    }

    fun triggerClear(){
        operationTrigger.value = 3
    }

    /**
     * Stops the recording, appends it to recordFiles and inserts its UploadTask on the calling
     * thread.
     */
    fun addRecordFile():File?{
        val recordFile = AudioRecorderHelper.stopRecording()
        if (null != recordFile){
            if (note.recordFiles == null)
                note.recordFiles = ArrayList()
            val files = note.recordFiles as ArrayList
            files.add(FileBean().apply {
                name = recordFile.name
                fileUrl = recordFile.path
                modifyTime = TimeUtils.currentTimeMillis()
                isNew = true
            })
            // The index is the new entry's position: with two earlier recordings, files.size is 3
            // and the index is 2.
            val uploadTask = UploadTask(note.noteId,FileType.AUDIO_FILE,files.size-1).apply {
                fileName = recordFile.name
                filePath = recordFile.path
                time = TimeUtils.currentTimeMillis()
            }
            RoomAiWriterDatabase.getInstance(getApplication()).uploadTaskDao().insert(uploadTask)
            return recordFile
        }
        return null
    }

    /**
     * Returns true when a download was started, and false after posting SUCCESS when nothing was
     * missing.
     */
    fun downloadMissingFiles():Boolean{
        val downloadFiles = mutableListOf<DownloadTask>()
        val noteFolder = PenCacheManager.getInstance().getNoteFolder(note.noteId)
        if (!noteFolder.exists()){
            noteFolder.mkdir()
        }
        // If any png name splits on "-" into exactly four parts, as "a-b-c-d.png" does, every png
        // in the folder is deleted.
        val invisibleFiles = noteFolder.listFiles().filter { it.name.endsWith("png") && it.name.split("-").size == 4 }
        if (invisibleFiles.isNotEmpty()){
            isDownloading = true
            noteFolder.listFiles().filter { it.name.endsWith("png") }.forEach {
                it.delete()
            }
        }
        note.dotFiles?.apply {
            val file = File(noteFolder, name)
            // Skips names that resolve outside the note folder, such as "../x", and files already
            // on disk.
            if (isInsideFolder(noteFolder, file) && !file.exists()){
                isDownloading = true
                downloadFiles.add(DownloadTask(fileUrl, file.path))
            }
        }
        note.recordFiles?.apply {
            forEach {
                val file = File(noteFolder, it.name)
                if (isInsideFolder(noteFolder, file) && !file.exists()){
                    downloadFiles.add(DownloadTask(it.fileUrl, file.path))
                }
            }
        }
        if (downloadFiles.isEmpty()) {
            mutableResult.postValue(NetworkState(Status.SUCCESS))
            return false
        }
        // A direct assignment, unlike postValue, must run on the main thread, so this path needs a
        // main-thread caller.
        mutableResult.value = NetworkState(Status.RUNNING,AIWriteApplication.getInstance().resources.getString(R.string.edit_note_loading))
        FileDownloadHelper.downloadFiles(downloadFiles) { result, percent, isComplete ->
            AppLog.logError("download",percent.toString() + "........." + result.toString())
            // Percent is a fraction, so 0.5 is shown as "50%"; postValue works from whatever
            // thread runs the callback.
            mutableResult.postValue(NetworkState(Status.RUNNING,"${(percent*100).toInt()}%"))
            if (isComplete) {
                // On completion, exactly 1f counts as success; any lower percent is reported as
                // FAILED.
                if (percent == 1f) { //success
                    AppLog.logInfo("download", "download complete.")
                    mutableResult.postValue(NetworkState(Status.SUCCESS))
                } else { //failed
                    AppLog.logError("download", "download failed.")
                    mutableResult.postValue(NetworkState(Status.FAILED))
                }
            }
        }
        return true
    }

    private fun isInsideFolder(folder: File, file: File): Boolean {
        // The trailing separator stops "/notes/ab" from matching a sibling "/notes/abc";
        // canonicalPath resolves ".." first.
        val base = folder.canonicalPath + File.separator
        return file.canonicalPath.startsWith(base)
    }

    companion object NoteTitleHelper {
        fun timestampSuffix(): String {
            // An underscore followed by the current epoch milliseconds.
            return "_" + TimeUtils.currentTimeMillis().toString()
        }

        fun defaultTitle():String {
            // The current time formatted with the edit_note_title_time pattern, a space, then the
            // edit_note_title string.
            return TimeUtils.formatTime(TimeUtils.currentTimeMillis(),AIWriteApplication.getInstance().resources.getString(R.string.edit_note_title_time)) + " " + AIWriteApplication.getInstance().resources.getString(R.string.edit_note_title)
        }
    }
}
