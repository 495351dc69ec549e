/*
 * Keeps a single registry of note caches, keyed by a base name built from the user id and note
 * key, and tracks which note is current. Notes are held through weak references, so an entry can
 * go stale and be replaced by a fresh instance. init must run first, because obtainNote throws
 * while the cache folder path is empty. activateNote and openNote both go through obtainNote;
 * pause, resume, deactivate and flush then forward to the current note. The other methods map keys
 * to folders and files under the app's external files directory, and copyNote moves a note's files
 * to a new key on a background pool, reporting back on the UI thread.
 */
package com.zenvavia.lib.pen.cache

import android.content.Context
import android.content.pm.PackageManager
import com.zenvavia.lib.pen.PenLogger
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.ArrayList
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Single instance, reached through getInstance().
 */
class PenCacheManager private constructor() {

    /**
     * Set true only by activateNote and false only by deactivate; openNote leaves it unchanged.
     */
    var isActive = false
        private set

    /**
     * 存储图片的目录
     */
    private var cacheFolderPath = ""
    /**
     * 当前操作中的笔记
     */
    var currentNote: NoteCacheModel? = null
        private set
    /**
     * 正在管理的笔记
     */
    // Changed by the UI thread and by note copies on the background pool.
    private val noteRefs: MutableMap<String, WeakReference<NoteCacheModel>> = ConcurrentHashMap()

    /**
     * Filled by init from the package info, or 0 when the package is not found.
     */
    private var appVersionCode: Int = 0
    private var userId: String = ""

    private fun getVersionCode(context: Context): Int {
        return try {
            val packageInfo = context.applicationContext.packageManager
                    .getPackageInfo(context.packageName, 0)
            packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0
        }

    }

    companion object {
        /**
         * Held weakly, so this static reference does not keep the context from being garbage
         * collected.
         */
        private var contextRef: WeakReference<Context>? = null
        private val instance = PenCacheManager()

        @JvmStatic
        fun getInstance() = instance

    }

    /**
     * Must be called before obtainNote, activateNote or openNote. The !! throws if external
     * storage gives no files directory.
     */
    fun init(context: Context, uId: String) {
        userId = uId
        cacheFolderPath = context.getExternalFilesDir(null)!!.absolutePath
        contextRef = WeakReference(context)
        appVersionCode = getVersionCode(context)
    }

    /**
     * 激活笔记并设为[currentNote]。
     * 如果该笔记已在管理中，会直接调用[readyCallback]；否则创建新的笔记实例。
     * @param key 笔记的key
     * @param readyCallback 笔记的初始化完成回调
     */
    fun activateNote(key: String, readyCallback: ((note: NoteCacheModel) -> Unit)?): NoteCacheModel {
        // notifyCreated runs on every activation, including when obtainNote returned an already
        // managed note.
        isActive = true
        val note = obtainNote(key, readyCallback)
        currentNote = note
        note.notifyCreated()
        return note
    }

    /**
     * Does nothing when no note is current.
     */
    fun pauseCurrentNote() {
        currentNote?.clearCache()
    }

    fun resumeCurrentNote() {
        currentNote?.recover()
    }

    /**
     * 打开指定笔记并设为[currentNote]，但不改变激活状态。
     * @param key 笔记的key
     * @param readyCallback 笔记的初始化完成回调
     */
    fun openNote(key: String, readyCallback: ((note: NoteCacheModel) -> Unit)?): NoteCacheModel {
        val note = obtainNote(key, readyCallback)
        currentNote = note
        return note
    }

    /**
     * 取消激活状态，并释放当前笔记的资源
     */
    fun deactivate() {
        // currentNote stays set after release, so a later resumeCurrentNote or flushCurrentNote
        // still reaches the same note.
        isActive = false
        currentNote?.let {
            it.release()
        }
    }

    /**
     * 将当前笔记内容保存
     */
    fun flushCurrentNote(callback: (() -> Unit)? = null) {
        currentNote?.flushStrokes(callback)
    }

    /**
     * 删除指定笔记的相关缓存
     * @param key 需要删除的笔记key
     * @param isDeleteFileToo 是否删除所有笔记文件
     */
    fun removeNote(key: String, isDeleteFileToo: Boolean) {
        // The registry entry is dropped even if the note is still held elsewhere, so the next
        // obtainNote for this key builds a new instance.
        val noteBaseName = NoteCacheModel.buildBaseName(userId, key)
        noteRefs.remove(noteBaseName)
        if (isDeleteFileToo) {
            // deleteRecursively only acts on a directory; a missing folder is skipped without
            // error.
            File(cacheFolderPath, noteBaseName).let {
                deleteRecursively(it)
            }
        }
    }

    /**
     * 复制指定笔记文件到另一个KEY，完成后删除源笔记
     * @param srcKey 源key
     * @param destKey 目标key
     */
    fun copyNote(srcKey: String, destKey: String, callback: ((success: Boolean) -> Unit)?) {
        val sourceFolderName = NoteCacheModel.buildBaseName(userId, srcKey)
        val destFolderName = NoteCacheModel.buildBaseName(userId, destKey)
        val sourceFolder = NoteCacheModel.folderFor(cacheFolderPath, sourceFolderName)
        val destFolder = NoteCacheModel.folderFor(cacheFolderPath, destFolderName)

        // When the source folder is missing, the method returns without invoking the callback.
        if (!sourceFolder.exists()) {
            return
        }
        if (!destFolder.exists()) {
            // The mkdir result is only logged; a failed mkdir is not handled here, so the copy
            // attempt below decides the outcome.
            PenLogger.error("mkdir-->" + destFolder.mkdir())
        }
        // Copying runs on CommonPool, and every callback is posted back to the UI thread.
        launch(CommonPool) {
            sourceFolder.listFiles()
                    ?.filter {
                        // Only files named with the source base name are copied, which covers page
                        // images and the thumbnail.
                        it.name.startsWith(sourceFolderName)
                    }
                    ?.toList()
                    ?.forEach {
                        // Empty files are skipped and do not count as a failure.
                        if (it.length() == 0L) {
                            return@forEach
                        }
                        val name = it.getName()
                        // Every occurrence of the source base name is replaced: with base names S
                        // and D, "S-thumbnail.png" becomes "D-thumbnail.png".
                        val destFileName = name.replace(sourceFolderName, destFolderName)
                        PenLogger.error("destFileName -> $destFileName")
                        val destFile = File(destFolder, destFileName)
                        try {
                            // Passing true overwrites a file of the same name already present in
                            // the destination.
                            it.copyTo(destFile, true)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            launch(UI) {
                                callback?.invoke(false)
                            }
                            // Ends the whole coroutine, so the remaining files are not copied and
                            // the source note is kept.
                            return@launch
                        }
                    }
            // The source folder and its registry entry are removed only after every file copied.
            // This runs off the UI thread, which is why noteRefs is a ConcurrentHashMap.
            removeNote(srcKey, true)
            launch(UI) {
                callback?.invoke(true)
            }
        }
    }

    /**
     * 将属于srcKey笔记的缓存文件名转换为destKey笔记下的文件名
     */
    fun convertFileName(fileName: String, srcKey: String, destKey: String): String {
        // Applies the same base-name replacement that copyNote uses, so callers can predict a
        // file's name after a copy.
        return fileName.replace(NoteCacheModel.buildBaseName(userId, srcKey), NoteCacheModel.buildBaseName(userId, destKey))
    }

    /**
     * 获取指定缓存文件的绝对路径
     * @param fileName 文件名
     * @param itemKey 缓存项所属的笔记key
     */
    fun getFilePath(fileName: String, itemKey: String): String {
        return File(getNoteFolder(itemKey), fileName).path
    }

    /**
     * 生成缓存目录下的缩略图路径。
     * @param itemKey 缓存项所属的笔记key
     */
    fun getThumbnailPath(itemKey: String): String {
        val noteName = NoteCacheModel.buildBaseName(userId, itemKey)
        // Follows the "<baseName>-thumbnail.png" pattern that listPageFiles excludes by the word
        // "thumbnail".
        return File(NoteCacheModel.folderFor(cacheFolderPath, noteName), "$noteName-thumbnail.png").toString()
    }

    /**
     * 获取笔记的所有页的单独文件列表
     *
     */
    fun listPagePaths(itemKey: String): ArrayList<String> {
        val result = arrayListOf<String>()
        // A missing note folder yields null here and therefore an empty list.
        listPageFiles(itemKey)?.forEach {
            result.add(it.toString())
        }
        return result
    }

    /**
     * 查找或创建笔记实例
     */
    fun obtainNote(key: String, readyCallback: ((note: NoteCacheModel) -> Unit)?): NoteCacheModel {
        // An empty path means init has not run.
        if (cacheFolderPath.isEmpty())
            throw RuntimeException("cacheFolderPath is empty.Call PenCacheManager.init() first!")

        val noteKey = NoteCacheModel.buildBaseName(userId, key)
        // A cleared weak reference gives null, which is handled the same way as a note never seen.
        val ref = noteRefs[noteKey]
        var note: NoteCacheModel? = ref?.get()
        if (note == null) {
            // For a new note the callback is only stored, for NoteCacheModel to call later.
            note = NoteCacheModel(userId, key, cacheFolderPath)
            note.readyCallback = readyCallback
            noteRefs[noteKey] = WeakReference<NoteCacheModel>(note)
        } else {
            note.readyCallback = readyCallback
            // For an already managed note the callback fires at once, on the calling thread,
            // before this method returns.
            note.readyCallback?.invoke(note)
        }
        return note
    }

    private fun deleteRecursively(fileOrFolder: File) {
        // A plain file or a missing path returns at once, so only directory trees are deleted.
        if (!fileOrFolder.exists() || !fileOrFolder.isDirectory)
            return
        if (fileOrFolder.isDirectory) {
            val files = fileOrFolder.listFiles()
            files.forEach {
                if (it.isFile) {
                    it.delete()
                } else if (it.isDirectory) {
                    deleteRecursively(it)
                }
            }
            // The folder is deleted last, after its contents, since deleting a non-empty directory
            // fails.
            fileOrFolder.delete()
        }
    }

    /**
     * 获得指定笔记的笔记文件夹
     */
    fun getNoteFolder(itemKey: String): File {
        val noteName = NoteCacheModel.buildBaseName(userId, itemKey)
        return NoteCacheModel.folderFor(cacheFolderPath, noteName)
    }

    /**
     * 获得对应key的笔记文件夹下的所有页图片文件（不含缩略图）
     */
    private fun listPageFiles(itemKey: String): List<File>? {
        val noteName = NoteCacheModel.buildBaseName(userId, itemKey)
        val noteFolder = NoteCacheModel.folderFor(cacheFolderPath, noteName)
        // Keeps names ending in "png" but not containing "thumbnail", then orders them with
        // FileNameComparator. A missing folder makes listFiles return null, so this returns null.
        return noteFolder.listFiles()
                ?.filter {
                    it.name.endsWith("png") && !it.name.contains("thumbnail")
                }
                ?.sortedWith(FileNameComparator())
    }

}
