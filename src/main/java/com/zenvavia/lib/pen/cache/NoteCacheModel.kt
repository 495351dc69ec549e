/*
 * Keeps a note's pen data in one folder per uId/key pair: strokes are queued in memory and
 * appended in batches as text lines to a .txt file, page bitmaps are saved as PNGs named by page
 * index, real page number and book id, and audio recordings are tracked as timestamped mp3 files.
 * Construction creates the folder, starts a background decode of the saved PNGs into bitmapCaches
 * and scans the audio files, and readyCallback fires on the UI thread once decoding ends.
 * addStroke, flushStrokes, undoLastStroke and release hand queued strokes to writeStrokes.
 * writeStrokes appends them on an IO coroutine, saves each cached bitmap and a thumbnail, and
 * reports progress as statusLiveData events. Strokes are read back with readStrokes synchronously
 * or with loadStrokes asynchronously.
 */
package com.zenvavia.lib.pen.cache

import android.arch.lifecycle.MutableLiveData
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.util.Log
import com.zenvavia.lib.pen.PenLogger
import com.zenvavia.lib.pen.bitmap.BitmapCropSaver
import com.zenvavia.lib.pen.bitmap.TimeProvider
import com.zenvavia.lib.pen.model.AudioFile
import com.zenvavia.lib.pen.model.PenStroke
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.ArrayList
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.Dispatchers

/**
 * uId and key form the base name "uId-key" used for the folder, the stroke file and every bitmap
 * and audio name; the parsers below read fields by dash position, so a dash inside uId or key
 * shifts them.
 */
class NoteCacheModel(uId: String, key: String, folderPath: String) {
    companion object CacheFileNames {
        fun buildBaseName(uId: String, key: String): String = "$uId-$key"

        /**
         * Serves as the sort key when loading; thumbnails and names with fewer than four dash
         * parts give 0 and sort with page 0.
         */
        fun parsePageIndex(name: String): Int {
            val nameInt = parseNameParts(name)
            return if (nameInt.size >= 2) nameInt[0] else 0
        }

        /**
         * Example: "u1-k2-0-12-3.png" gives [0, 12, 3], and a four-part name gets book index 6.
         * Thumbnails and shorter names give an empty array. If any field fails to parse, all three
         * stay 0, because the assignments come only after every parse succeeds.
         */
        fun parseNameParts(name: String): Array<Int> {
            if (name.contains("thumbnail")) {
                return arrayOf()
            }
            val nameInt = arrayOf(0, 0, 0)
            // Only the text before the first dot is kept, so a dot inside uId or key cuts the name
            // short.
            val nameParts = name.split(".")[0]
            val split = nameParts.split("-")
            if (split.size < 4) {
                return arrayOf()
            }
            try {
                val pageIndex = split[2].toInt()
                val realPageNumber = split[3].toInt()
                val bookIndex = if (split.size == 5) split[4].toInt() else 6
                nameInt[0] = pageIndex
                nameInt[1] = realPageNumber
                nameInt[2] = bookIndex
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
            return nameInt
        }

        /**
         * Produces the same dash layout that parseNameParts reads back, so a saved page reloads
         * with the same indices.
         */
        private fun formatBitmapFile(
            noteFolder: File,
            baseName: String,
            pageIndex: Int,
            realPageNumber: Int,
            bookId: Int
        ): File = File(noteFolder, "$baseName-$pageIndex-$realPageNumber-$bookId.png")

        fun folderFor(folderPath: String, baseKey: String): File = File(folderPath, baseKey)
    }

    private val baseName: String = buildBaseName(uId, key)
    private val noteFolder: File = folderFor(folderPath, baseName)
    val cacheFile: File = File(noteFolder, "$baseName.txt")
    val thumbnailFile: File = File(noteFolder, "$baseName-thumbnail.png")
    // Filled by the background bitmap load while strokes are saved from another thread.
    val bitmapCaches: MutableList<BitmapCacheModel> = CopyOnWriteArrayList()
    /**
     * Holds strokes not yet written; addStroke flushes at 30, so through addStroke alone the queue
     * stays far below the 1000 capacity, past which add throws.
     */
    private val strokeQueue = ArrayBlockingQueue<PenStroke>(1000, false)
    /**
     * Filled by createAudioFile and loadAudioFiles; loadAudioFiles returns this same list to
     * callers.
     */
    private val audioFiles = ArrayList<AudioFile>()
    /**
     * Most events are posted from IO coroutines; LiveData delivers posts on the main thread and
     * may merge posts made before that runs, so observers can see only the latest of several
     * events.
     */
    val statusLiveData: MutableLiveData<CacheStatusEvent> = MutableLiveData()
    /**
     * Invoked on the UI thread after a background bitmap load; release sets it to null.
     */
    var  readyCallback: ((NoteCacheModel) -> Unit)? = null

    /**
     * Runs on the caller's thread just before queued strokes are written by addStroke's threshold
     * or by flushStrokes, not by undo or release.
     */
    var flushCallback: (()->Unit)? = null

    init {
        if (!noteFolder.exists())    //文件不存在创建文件夹
        {
            // mkdir creates only the last level, so if folderPath is missing the folder stays
            // absent and the log shows false.
            PenLogger.error("mkdir-->" + noteFolder.mkdir().toString())
        }
        // Bitmap loading returns at once and fills bitmapCaches later, while the audio scan
        // finishes before the constructor returns.
        loadBitmapsFromFolder()
        loadAudioFiles()
    }

    private fun buildTimedBaseName(time: Long): String = "$baseName-$time"

    /**
     * Cuts s just before its i-th dash, searching from index 1; with i = 3, "u1-k2-0-12-3.png"
     * becomes "u1-k2-0". A name with fewer than i dashes, such as the thumbnail, comes back whole.
     */
    private fun truncateNameParts(s: String, i: Int): String {
        var indexStart = 0
        run repeat@{
            repeat(i) {
                indexStart = s.indexOf("-", indexStart + 1)
                //未发现，返回原来字符串
                if (indexStart == -1) return s
            }
        }
        return s.substring(0, indexStart)
    }

    /**
     * The same options object, set to inMutable, is reused for every decode, so each returned
     * bitmap is mutable.
     */
    private fun loadBitmapsFromFolder(options: BitmapFactory.Options? = null) {
        async(Dispatchers.IO) {
            val files = noteFolder.listFiles()
            val list = arrayListOf<File>()
            //得到满足条件文件列表
            for (i in files) {
                if (i.name.endsWith("png")) {
                    list.add(i)
                }
            }
            val sortList = list.sortedBy { parsePageIndex(it.name) }
            sortList.forEach { file ->
                //去除计量，得到基础文件名
                val baseName = truncateNameParts(file.name, 3)
                val fileName = "$baseName-"
                var equalCount = 0
                //计算重复同页的数量
                for (i in noteFolder.listFiles()) {
                    if (i.name.startsWith(fileName)) {
                        equalCount++
                    }
                }
                //同页bitmap文件数量大于1
                if (equalCount > 1) {
                    //删除除去缩略图以外的同页异常文件
                    if (!file.name.contains("thumbnail")) {
                        file.delete()
                        return@forEach
                    }
                }
                val nameInt = parseNameParts(file.name)
                //名称解析错误，跳过
                if (nameInt.isEmpty()) { //todo fix empty bitmap
                    return@forEach
                }
                val pageIndex = nameInt[0]
                val realPageNumber = nameInt[1]
                val bookIndex = nameInt[2]
                val option = options ?: BitmapFactory.Options()
                option.inMutable = true
                val bitmap = BitmapFactory.decodeFile(file.absolutePath, option)
                if (bitmap != null) { //todo fix empty bitmap
                    //增加bitmap缓存数据对应
                    bitmapCaches.add(
                        BitmapCacheModel(
                            pageIndex,
                            realPageNumber,
                            bitmap,
                            bookIndex,
                            file
                        )
                    )
                }
                // LOADED is posted once for every file that gets past the checks, even when
                // decoding returned null.
                PenLogger.error("curThread -> ${Thread.currentThread().toString()}")
                //设置bitmap加载完毕
                statusLiveData.postValue(CacheStatusEvent(PenCacheStatus.LOADED, this@NoteCacheModel))
            }
            //通知bitmap加载完毕
            launch(UI) {
                readyCallback?.invoke(this@NoteCacheModel)
            }
        }
    }

    /**
     * With no strokes, nothing is written, bitmaps included, and the events and the callback fire
     * at once on the caller's thread. Otherwise an IO coroutine appends one toString line per
     * stroke, which readStrokes later passes to PenStroke.parse. It then clears the passed list
     * and saves all cached bitmaps. Finally it sends the callback to the UI thread and posts
     * CACHE_SAVED, then REMOVE_LAST and FINISHED as the flags ask.
     */
    private fun writeStrokes(strokes: MutableList<PenStroke>, finish: Boolean, isReplaceLastRecord: Boolean = false, callback: (() -> Unit)? = null) {
        if (strokes.isEmpty()) {
            if (isReplaceLastRecord){
                statusLiveData.postValue(CacheStatusEvent(PenCacheStatus.REMOVE_LAST, this))
            }
            if (finish) statusLiveData.postValue(CacheStatusEvent(PenCacheStatus.FINISHED, this))
            callback?.invoke()
            return
        }
        PenLogger.error("writeStrokeToFile ->${cacheFile.toString()}")
        async(Dispatchers.IO) {
            createCacheFileIfMissing()
            val sb = StringBuilder()
            strokes.forEach { sb.append("${it.toString()}\n") }
            cacheFile.appendText(sb.toString())
            strokes.clear()
            //保存bitmap缓存
            saveBitmapCaches()
            //后台数据保存完毕，切换主线程执行回调
            launch(UI) {
                callback?.invoke()
            }
            //发出缓存保存通知
            statusLiveData.postValue(CacheStatusEvent(PenCacheStatus.CACHE_SAVED, this@NoteCacheModel))
            if (isReplaceLastRecord) {
                // 发出移除最后笔迹通知
                statusLiveData.postValue(CacheStatusEvent(PenCacheStatus.REMOVE_LAST, this@NoteCacheModel))
            }
            //所有数据刷新完毕
            if (finish) {
                PenLogger.error("EndCache -> PenCacheStatus.FINISHED")
                //发出缓存完成通知
                statusLiveData.postValue(CacheStatusEvent(PenCacheStatus.FINISHED, this@NoteCacheModel))
            }
        }
    }

    /**
     * Starts with top at the height and bottom at 0, widens both to the rows holding any nonzero
     * pixel, and reports ink when the span is at least one row. Example: a 100-row bitmap with no
     * nonzero pixel gives 0 - 100 + 1 = -99, so false; ink only in row 0 gives 0 - 0 + 1 = 1, so
     * true. Only the all-zero ARGB value counts as empty.
     */
    private fun hasInk(bitmap: Bitmap): Boolean {
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        val bitmapPixels = IntArray(bitmapWidth * bitmapHeight)
        val effectRect = Rect(0, bitmapHeight, bitmapWidth, 0)
        bitmap.getPixels(bitmapPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight)
        for (bitmapY in 0 until bitmapHeight) {
            for (bitmapX in 0 until bitmapWidth) {
                val pColor = bitmapPixels[bitmapX + bitmapY * bitmapWidth]
                if (pColor != 0) {
                    if (effectRect.top > bitmapY) {
                        effectRect.top = bitmapY
                    }
                    if (effectRect.bottom < bitmapY) {
                        effectRect.bottom = bitmapY
                    }
                }
            }
        }
        if (effectRect.bottom - effectRect.top + 1 > 0) {
            return true
        }
        return false
    }

    private fun saveThumbnail(bitmap: Bitmap) {
        BitmapCropSaver.saveCroppedPng(bitmap, thumbnailFile)
    }

    fun getCacheFileValue(): File = cacheFile

    private fun createCacheFileIfMissing() {
        if (!cacheFile.exists()) {
            PenLogger.info("new file ->${cacheFile.toString()}")
            if (!cacheFile.createNewFile()) {
                PenLogger.error("create new file failed.${cacheFile.toString()}")
            }
        }
    }

    private fun isCacheFileMissing(): Boolean {
        return !cacheFile.exists()
    }

    private fun clearBitmapCaches() {
        bitmapCaches.clear()
    }

    private fun drainStrokeQueue(): MutableList<PenStroke> {
        val strokes = mutableListOf<PenStroke>()
        strokeQueue.forEach { strokes.add(it) }
        strokeQueue.clear()
        return strokes
    }

    fun addStroke(stroke: PenStroke) {
        PenLogger.info("NoteCacheModel ->${stroke.toString()}")
        //检查缓存文件是否存在
        if (isCacheFileMissing() && strokeQueue.size == 0) {
            statusLiveData.postValue(CacheStatusEvent(PenCacheStatus.FIRST_STROKE, this))
        } else {
            statusLiveData.postValue(CacheStatusEvent(PenCacheStatus.NEW_STROKE, this))
        }

        strokeQueue.add(stroke)
        // 如果当前队列长度大于等于30，清空队列保存笔锋
        if (strokeQueue.size >= 30) {
            // flushCallback runs before the drain, on the caller's thread.
            flushCallback?.invoke()
            writeStrokes(drainStrokeQueue(), false)
        }
    }

    @Throws(Exception::class)
    fun trimLastLine(filepath: String) {
        val raf = RandomAccessFile(filepath, "rw")
        var len = raf.length()
        // A fresh RandomAccessFile starts at position 0, so start is 0 and pos is the last byte,
        // which the scan skips so that a trailing newline is not taken as the break. Example:
        // "a\nb\n" (4 bytes) finds '\n' at 1 and keeps "a\n"; "a\nb" gives the same.
        val start = raf.filePointer
        var pos = len + start - 1
        if (pos < 0) {
            raf.close()
            return
        }

        // Cuts after the line break that ends the line before the last; a single line empties the
        // file.
        val bs = ByteArray(1)
        var cut = start
        while (--pos >= start) {
            raf.seek(pos)
            raf.read(bs, 0, 1)
            if (bs[0].toInt() == '\n'.toInt()) {
                cut = pos + 1
                break
            }
        }
        raf.setLength(cut - start)

        raf.close()
        // After the cut the file is empty or ends with '\n', so this call writes nothing.
        appendLine(filepath, "")
    }

    @Throws(Exception::class)
    fun appendLine(filepath: String, string: String) {
        val raf = RandomAccessFile(filepath, "rw")
        val fileLength = raf.length()
        var start = raf.filePointer
        var pos = start + fileLength - 1
        if (pos < 0) {
            raf.close()
            return
        }
        val bs = ByteArray(1)
        raf.seek(pos)
        raf.read(bs, 0, 1)
        if (bs[0].toInt() == '\n'.toInt()) {
            raf.writeBytes("$string")
        } else {
            raf.writeBytes("\r\n$string")
        }
        raf.close()
    }
    /**
     * 读取cacheFile文件里的笔迹
     */
    fun readStrokesFromFile(flag: Boolean, callback: ((ArrayList<PenStroke>)-> Unit)?) {
        // With no cache file the callback runs at once on the caller's thread with an empty list;
        // otherwise the lines are parsed on an IO coroutine, lines that parse to null are dropped,
        // and the list is delivered on the UI thread.
        val strokes = arrayListOf<PenStroke>()
        val cacheFile = getCacheFileValue()
        if (!cacheFile.exists()) {
            callback?.invoke(strokes)
            return
        }
        val saveStart = System.currentTimeMillis()
        launch(Dispatchers.IO) {
            cacheFile.readLines().forEach { line -> PenStroke.parse(line)?.let { strokes.add(it) } }
            val saveEnd = System.currentTimeMillis()
            Log.e("costTime", (saveEnd - saveStart).toString())
            launch(UI) {
                callback?.invoke(strokes)
            }
        }
    }

    fun loadStrokes(callback: ((ArrayList<PenStroke>)-> Unit)?) {
        readStrokesFromFile(false, callback)
    }

    /**
     * The callback runs even when nothing is queued, but then on the caller's thread instead of
     * the UI thread.
     */
    fun flushStrokes(callback: (()->Unit)?) {
        flushCallback?.invoke()
        writeStrokes(drainStrokeQueue(), false, false, callback)
    }

    fun notifyCreated() {
        // setValue must run on the main thread, unlike the postValue used elsewhere.
        statusLiveData.setValue(CacheStatusEvent(PenCacheStatus.CREATED, this))
    }

    /**
     * Both callbacks are cleared before the last write, which posts FINISHED whether or not any
     * strokes were queued.
     */
    fun release() {
        readyCallback = null
        flushCallback = null
        writeStrokes(drainStrokeQueue(), true, false)
    }

    /** The editor's undo: the last stroke goes, and REMOVE_LAST has the page redrawn. */
    fun clearCache() {
        undoLastStroke()
    }

    fun recover() {
        // Reloads from disk only when bitmapCaches is empty.
        if (bitmapCaches.isEmpty()) loadBitmapsFromFolder()
    }

    fun notifyClearAll() {
        statusLiveData.postValue(CacheStatusEvent(PenCacheStatus.CLEARALL, this))
    }

    /**
     * A stroke still in the queue is removed there; otherwise the last line of the file goes.
     * Example: queued [s1, s2, s3] leaves [s1, s2], which are then written. Either way
     * writeStrokes posts REMOVE_LAST, at once if nothing remains queued.
     */
    fun undoLastStroke() {
        if (strokeQueue.size == 0) {
            val absolutePath = cacheFile.absolutePath
            // RandomAccessFile in "rw" mode creates a missing file, so an undo with no cache file
            // leaves an empty one.
            trimLastLine(absolutePath)
        } else {
            val tmpList = mutableListOf<PenStroke>()
            strokeQueue.forEach { tmpList.add(it) }
            tmpList.removeAt(tmpList.size - 1)
            strokeQueue.clear()
            tmpList.forEach { strokeQueue.add(it) }
        }
        writeStrokes(drainStrokeQueue(), false, true)
    }

    /**
     * Entries whose bitmapFile is null have no file deleted; the empty cache file is recreated at
     * the end.
     */
    fun deleteAll() {
        cacheFile.delete()
        thumbnailFile.delete()
        strokeQueue.clear()
        bitmapCaches.forEach {
            it.bitmapFile?.delete()
        }
        bitmapCaches.clear()
        clearBitmapCaches()
        createCacheFileIfMissing()
    }

    /**
     * Only names and registers the file as "uId-key-<time>.mp3", the layout loadAudioFiles parses;
     * nothing is created on disk.
     */
    fun createAudioFile(): File {
        val absoluteTime = TimeProvider.now()
        val timedBaseName = buildTimedBaseName(absoluteTime)
        val file = File(noteFolder, "$timedBaseName.mp3")
        audioFiles.add(AudioFile(absoluteTime, file))
        return file
    }

    fun readStrokes(): ArrayList<PenStroke> {
        val strokes = arrayListOf<PenStroke>()
        val cacheFile = getCacheFileValue()
        if (!cacheFile.exists()) return strokes
        cacheFile.readLines().forEach { line ->
            PenStroke.parse(line)?.let { strokes.add(it) }
        }
        return strokes
    }

    /**
     * Each cached bitmap overwrites its page file and is recorded in bitmapFile; PNG is lossless,
     * so the quality value 0 has no effect.
     */
    fun saveBitmapCaches() {
        val savedCaches = mutableListOf<BitmapCacheModel>()
        bitmapCaches.forEach i@{ bitmapCache ->
            val bitmapFile = formatBitmapFile(
                noteFolder, baseName, bitmapCache.pageIndex, bitmapCache.realPageNumber, bitmapCache.bookId
            )
            PenLogger.error("saveBitmapCache->${bitmapFile.toString()}")
            if (bitmapFile.exists()) {
                bitmapFile.delete()
            }
            PenLogger.error("saveBitmapCache->${bitmapCache.bitmap.toString()}")
            val stream = FileOutputStream(bitmapFile)
            bitmapCache.bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
            stream.close()
            bitmapCache.bitmapFile = bitmapFile
            savedCaches.add(bitmapCache)
        }

        if (savedCaches.size > 1) savedCaches.sortWith(compareBy<BitmapCacheModel> { it.pageIndex })

        // The thumbnail comes from the lowest page index that has ink; if no page has ink, every
        // cache with page index 0 is passed to saveThumbnail in turn.
        var saveThumbnail = false
        savedCaches.forEach {
            if (!saveThumbnail && hasInk(it.bitmap)) {
                saveThumbnail(it.bitmap)
                saveThumbnail = true
            }
        }
        if (!saveThumbnail && bitmapCaches.size > 0) {
            bitmapCaches.forEach { bitmapCacheModel ->
                if (bitmapCacheModel.pageIndex == 0) {
                    saveThumbnail(bitmapCacheModel.bitmap)
                }
            }
        }
    }

    /**
     * Once the list holds any entry the folder is not scanned again. Example: "u1-k2-1700.mp3"
     * gives time 1700; a name with fewer than three dash parts or a non-numeric time keeps 0.
     */
    fun loadAudioFiles(): ArrayList<AudioFile> {
        //todo 详细逻辑
        if (audioFiles.isNotEmpty()) return audioFiles
        val files = noteFolder.listFiles()
        files?.let { files ->
            val list = arrayListOf<File>()
            //得到满足条件文件列表
            for (i in files) {
                if (i.name.endsWith("mp3")) {
                    list.add(i)
                }
            }
            list.toList().forEach {
                val name = it.name
                var absoluteTime = 0L
                val nameParts = name.split("-")
                if (nameParts.size >= 3) {
                    try {
                        absoluteTime = nameParts[2].split(".")[0].toLong()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
                audioFiles.add(AudioFile(absoluteTime, it))
            }
        }
        return audioFiles
    }
}
