package com.zenvavia.lib.pen.ui.render

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.model.PenStroke

/**
 * Draws pen input on a page canvas: live dots one at a time, and whole strokes from the cache.
 */
abstract class PenRenderer {
    abstract fun reset()
    abstract fun drawDot(canvas: Canvas, dot: DotUnit, paint: Paint?)
    abstract fun drawStroke(canvas: Canvas, stroke: PenStroke, dotMatrix: Matrix, paint: Paint?)
}
