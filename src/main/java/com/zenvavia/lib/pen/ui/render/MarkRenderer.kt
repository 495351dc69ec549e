/*
 * Renders a live mark on a separate layer and merges it into a base bitmap when the mark ends.
 * drawMarkedDot extends one smoothed path per dot, wipes markCanvas and redraws the whole path
 * there. On PEN_UP it copies markBitmap onto bitmapCanvas, wipes the layer and calls reset, and
 * flushMarks does the same merge on demand. drawStrokeFaded rebuilds a stored stroke with the same
 * smoothing and draws it at low opacity.
 */
package com.zenvavia.lib.pen.ui.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.model.PenStroke
import com.midera.tqlpencomm.Dot

class MarkRenderer {
    private var anchorX = 0f
    private var anchorY = 0f
    private var touchX = -1f
    private var touchY = -1f
    private var prevX = 0f
    private var prevY = 0f
    private val path = Path()
    /**
     * Paint whose CLEAR mode makes every covered pixel transparent, so drawPaint with it empties
     * the whole layer.
     */
    private val clearPaint = Paint()

    init {
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private var midX = -1f
    private var midY = -1f
    /**
     * Zeroing prevX makes the next dot that is not PEN_DOWN start a fresh path instead of joining
     * the old one.
     */
    fun reset() {
        anchorX = -1f
        anchorY = -1f
        touchX = 0f
        touchY = 0f
        prevX = 0f
        prevY = 0f
        midX = -1f
        midY = -1f
    }

    fun flushMarks(bitmapCanvas: Canvas, markBitmap: Bitmap, markCanvas: Canvas) {
        reset()
        bitmapCanvas.drawBitmap(markBitmap, 0f, 0f, null)
        markCanvas.drawPaint(clearPaint)
    }

    fun drawMarkedDot(
        bitmapCanvas: Canvas, dot: DotUnit, paint: Paint?, markBitmap: Bitmap,
        markCanvas: Canvas
    ) {
        val dx = dot.x.toFloat()
        val dy = dot.y.toFloat()
        when (dot.type) {
            Dot.DotType.PEN_DOWN -> {
                path.reset()
                path.moveTo(dx, dy)
            }

            else -> if (prevX != 0f) { // Draw only if finger position exists
                // The curve ends at the midpoint of the previous and new dot, with the previous
                // dot as control point; e.g. prev (10,20) and dot (30,40) end the segment at
                // (20,30).
                path.quadTo(prevX, prevY, (prevX + dx) / 2, (prevY + dy) / 2)
                midX = (prevX + dx) / 2
                midY = (prevY + dy) / 2
            } else {// No previous point yet: start a new path here
                path.reset()
                path.moveTo(dx, dy)
            }
        }
        prevX = dx
        prevY = dy
        // The layer is cleared before each redraw because the path holds every dot since PEN_DOWN,
        // so drawing it over old pixels would stack them.
        markCanvas.drawPaint(clearPaint)
        markCanvas.drawPath(path, paint!!)
        if (dot.type == Dot.DotType.PEN_UP) {
            bitmapCanvas.drawBitmap(markBitmap, 0f, 0f, null)
            markCanvas.drawPaint(clearPaint)
            reset()
        }
    }

    fun drawStrokeFaded(canvas: Canvas, stroke: PenStroke, dotMatrix: Matrix, paint: Paint?) {
        val strokePath = Path()
        for (i in 0 until stroke.list.size) {
            val dot = stroke.list[i]
            if (i == 0) {
                strokePath.moveTo(dot.x.toFloat(), dot.y.toFloat())
            } else {
                val prev = stroke.list[i - 1]
                strokePath.quadTo(prev.x.toFloat(), prev.y.toFloat(), (prev.x + dot.x) / 2.0f, (prev.y + dot.y) / 2.0f)
            }
        }
        strokePath.transform(dotMatrix)
        // Alpha 63 of 255 is about a quarter opacity; it stays set on the caller's paint after the
        // call.
        paint!!.setAlpha(63)
        canvas.drawPath(strokePath, paint)
    }
}
