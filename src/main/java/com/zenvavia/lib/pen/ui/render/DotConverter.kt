package com.zenvavia.lib.pen.ui.render

import android.graphics.Matrix
import com.zenvavia.lib.pen.model.DotUnit

/**
 * Maps a dot's position through a matrix, e.g. from paper units to the pixels of a page.
 */
object DotConverter {
    /** @return a copy of [dot] at the mapped position; [dot] is left as it is */
    fun mapDot(dot: DotUnit, matrix: Matrix): DotUnit {
        val point = floatArrayOf(dot.x.toFloat(), dot.y.toFloat())
        matrix.mapPoints(point)
        val mapped = dot.copy()
        mapped.x = Math.round(point[0])
        mapped.y = Math.round(point[1])
        return mapped
    }
}
