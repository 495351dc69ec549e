/*
 * Draws pen input as curves smoothed through midpoints. drawDot extends one path dot by dot and
 * redraws it whole on each call, while drawStroke rebuilds a stored stroke in one pass and maps it
 * by dotMatrix before drawing.
 */
package com.zenvavia.lib.pen.ui.render

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path

import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.model.PenStroke
import com.midera.tqlpencomm.Dot

class SimplePenRenderer : PenRenderer() {
    private var prevX = 0f
    private var prevY = 0f

    private val path = Path()

    private var touchX = -1f
    private var touchY = -1f
    private var maxPoints = 600

    /**
     * After reset, the next dot that is not PEN_DOWN starts a new path because prevX is 0.
     */
    public override fun reset() {
        prevX = 0f
        prevY = 0f
        touchX = -1f
        touchY = -1f
    }

    public override fun drawDot(canvas: Canvas, dot: DotUnit, paint: Paint?) {
        val dx = dot.x.toFloat()
        val dy = dot.y.toFloat()

        // Drawing and finger position management
        when (dot.type) {
            Dot.DotType.PEN_DOWN -> {
                path.reset()
                path.moveTo(dx, dy)
            }
            else -> if (prevX != 0f) { // Draw only if finger position exists
                path.quadTo(prevX, prevY, (prevX + dx) / 2, (prevY + dy) / 2)
            } else { // No previous point yet: start a new path here
                path.reset()
                path.moveTo(dx, dy)
            }
        }
        prevX = dx
        prevY = dy
        // paint must be non-null, since the !! throws otherwise.
        canvas.drawPath(path, paint!!)
    }

    public override fun drawStroke(canvas: Canvas, stroke: PenStroke, dotMatrix: Matrix, paint: Paint?) {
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
        // Points are built in dot space and mapped by dotMatrix only once the path is complete.
        strokePath.transform(dotMatrix)
        canvas.drawPath(strokePath, paint!!)
    }
}
