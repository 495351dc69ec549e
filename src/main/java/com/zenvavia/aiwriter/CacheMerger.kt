/*
 * Merges one cached pen note into another and then removes the source note. mergeNotes opens the
 * destination note and, inside that callback, opens the source. appendStrokes copies the source
 * strokes into the destination. appendImages either draws each source page bitmap over the
 * matching destination page or adds it as a new page. The destination is then released, the source
 * note removed, and the optional callback run. The method returns whatever openNote returns for
 * the destination.
 */
package com.zenvavia.aiwriter

import android.graphics.Canvas
import com.zenvavia.lib.pen.cache.BitmapCacheModel
import com.zenvavia.lib.pen.cache.NoteCacheModel
import com.zenvavia.lib.pen.cache.PenCacheManager
import com.zenvavia.lib.pen.model.PenStroke

object CacheMerger {
    fun mergeNotes(desNoteId: String, srcNoteId: String, callback: (() -> Unit)?): NoteCacheModel
            = PenCacheManager.getInstance().openNote(desNoteId) {
        d -> PenCacheManager.getInstance().openNote(srcNoteId) {
            s ->
        CacheMerger.appendStrokes(d, s)
        CacheMerger.appendImages(d, s)
        d.release()
        PenCacheManager.getInstance().removeNote(srcNoteId, true)
        if(null != callback) {
            callback()
        }
    }
    }

    private fun appendStrokes(destCacheModel: NoteCacheModel, srcCacheModel: NoteCacheModel) {
        var strokeList = srcCacheModel.readStrokes()
        for(mStroke in strokeList) {
            destCacheModel.addStroke(mStroke)
        }
    }

    private fun appendImages(destCacheModel: NoteCacheModel, srcCacheModel: NoteCacheModel) {
        val canvas = Canvas()
        for (srcBm in srcCacheModel.bitmapCaches) {
            // Stays true only when no destination cache has the same real page number and book id.
            var shouldAdd = true

            for (destBm in destCacheModel.bitmapCaches) {
                // A page matches only on both realPageNumber and bookId. The source bitmap is
                // drawn at the origin on top of the destination bitmap, so source ink overlays
                // existing ink.
                if (srcBm.realPageNumber == destBm.realPageNumber && srcBm.bookId == destBm.bookId) {
                    shouldAdd = false
                    canvas.setBitmap(destBm.bitmap)
                    canvas.drawBitmap(srcBm.bitmap, 0f, 0f, null)
                }
            }
            if (shouldAdd) {
                // A new page is numbered by its position at the end of the list. For example, a
                // destination holding 3 caches gives the added page pageNumber 3.
                val pageNumber = destCacheModel.bitmapCaches.size
                destCacheModel.bitmapCaches.add(BitmapCacheModel(pageNumber, srcBm.realPageNumber, srcBm.bitmap, srcBm.bookId, srcBm.bitmapFile))
            }
        }
    }
}
