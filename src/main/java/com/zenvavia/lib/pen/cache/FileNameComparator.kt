package com.zenvavia.lib.pen.cache

import java.io.File

/**
 * Orders a note's page images by the page index in their names.
 */
class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        NoteCacheModel.parsePageIndex(a.name).compareTo(NoteCacheModel.parsePageIndex(b.name))
}
