/*
 * Holds a page bitmap with its page numbers, book id and optional file.
 */
package com.zenvavia.lib.pen.cache

import android.graphics.Bitmap
import java.io.File

data class BitmapCacheModel(
        val pageIndex: Int,
        val realPageNumber: Int,
        var bitmap: Bitmap,
        val bookId: Int,
        var bitmapFile: File? = null
)
