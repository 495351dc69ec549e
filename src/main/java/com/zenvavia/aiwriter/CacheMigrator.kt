package com.zenvavia.aiwriter

import com.zenvavia.lib.pen.PenLogger
import java.io.File
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

object CacheMigrator {
    // Moves non-empty entries of the external cache dir into the external files dir,
    // then reports completion on the main thread.
    fun migrate(callback: ((Boolean) -> Unit)? = null) {
        // Without external storage there is no external dir, and nothing to move.
        val cacheExternalPath: File = AIWriteApplication.instance().externalCacheDir ?: return
        val filesExternalPath: File = AIWriteApplication.instance().getExternalFilesDir(null) ?: return
        val source = File(cacheExternalPath.absolutePath)
        val dest = File(filesExternalPath.absolutePath)
        // No callback is invoked when the cache dir does not exist.
        if (!source.exists()) {
            return
        }
        if (!dest.exists()) {
            val created = dest.mkdir()
            PenLogger.error("mkdir-->"+created)
        }

        launch(CommonPool) {
            val files: Array<File>? = source.listFiles()
            files?.forEach { file ->
                if (file.length() != 0L) {
                    val destFileName = file.name
                    PenLogger.error("destFileName -> $destFileName")
                    val destFile = File(dest, destFileName)
                    var deleteOldFilesOrDirs: Boolean
                    try {
                        // With overwrite false, an existing target makes the copy throw. The catch
                        // still deletes the source, so the copy already in the files dir is kept.
                        // Any other failure keeps the source.
                        deleteOldFilesOrDirs = file.copyRecursively(destFile, false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        deleteOldFilesOrDirs = e is FileAlreadyExistsException
                    }
                    if (deleteOldFilesOrDirs) {
                        file.deleteRecursively()
                    }
                }
            }

            // Always reports true once every entry has been handled, even if some copies failed.
            launch(UI) {
                callback?.invoke(true)
            }
        }

    }
}
