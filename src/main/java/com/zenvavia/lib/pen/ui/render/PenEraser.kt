/*
 * Turns touch events into eraser dots, clears pixels along their smoothed path and keeps an
 * on-screen cursor in step. handleTouch builds a DotUnit from each event and passes a copy mapped
 * through bitmapMatrix then dotMatrix to PenDotCacheHelper. It draws a copy mapped through
 * bitmapMatrix alone via drawDot, which grows one path per gesture and redraws it with a CLEAR
 * paint sized from the dot's force and the current scale. Width and cursor radius pick up scale
 * only in setEraserWidth, so setScale must come first.
 */
package com.zenvavia.lib.pen.ui.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent

import com.zenvavia.lib.pen.PenLogger
import com.zenvavia.lib.pen.bitmap.TimeProvider
import com.zenvavia.lib.pen.cache.PenDotCacheHelper
import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.model.PenStroke
import com.midera.tqlpencomm.Dot

class PenEraser {

    /**
     * Previous X coordinate
     */
    private var prevX = 0f

    /**
     * Previous Y coordinate
     */
    private var prevY = 0f

    var pageId: Int = 0
    private var bookId: Int = 0

    fun setBookId(bookId: Int) {
        this.bookId = bookId
    }

    /**
     * Android drawing path
     */
    private val path = Path()

    /**
     * Touch position
     */
    private var touchX = -1f
    private var touchY = -1f

    /**
     * Paint that clears the pixels it is drawn over
     */
    private val eraserPaint = Paint()
    private var strokeWidth: Float = 40f
    private var baseWidth = 40f

    private var scale = 1f

    fun setScale(scale: Float) {
        this.scale = scale
    }

    /**
     * Divides by the matrix's X scale entry only; e.g. length 40 with X scale 2 gives 20, and an X
     * scale of 0 gives an infinite result for a non-zero length.
     */
    private fun toCanvasLength(length: Float, matrix: Matrix): Float {
        val matrixValues = FloatArray(9)
        matrix.getValues(matrixValues)
        return length / matrixValues[Matrix.MSCALE_X]
    }

    private fun transformDot(dotUnit: DotUnit, matrix: Matrix): DotUnit {
        return DotConverter.mapDot(dotUnit, matrix)
    }

    /**
     * bitmapMatrix is applied first and dotMatrix second. Swapping the order gives a different
     * point whenever the two matrices do not commute.
     */
    private fun transformDotPair(dotUnit: DotUnit, dotMatrix: Matrix, bitmapMatrix: Matrix): DotUnit {
        val bitmapDot = DotConverter.mapDot(dotUnit, bitmapMatrix)
        return DotConverter.mapDot(bitmapDot, dotMatrix)
    }

    init {
        eraserPaint.isAntiAlias = true
        eraserPaint.strokeWidth = strokeWidth
        eraserPaint.style = Paint.Style.STROKE
        eraserPaint.strokeJoin = Paint.Join.ROUND
        eraserPaint.strokeCap = Paint.Cap.ROUND
        eraserPaint.strokeMiter = 0.3f
        // CLEAR makes every pixel under the stroke transparent, so this paint erases rather than
        // adds color.
        eraserPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.CLEAR))
    }

    /**
     * Paint width is twice the given width and the cursor radius equals it, both times scale, so
     * the cursor's diameter matches the erased band; e.g. width 20 at scale 1.5 gives stroke 60
     * and radius 30.
     */
    fun setEraserWidth(width: Float) {
        baseWidth = width * 2
        strokeWidth = baseWidth * scale
        eraserPaint.strokeWidth = strokeWidth
        cursor.radius = width * scale
    }

    fun handleTouch(canvas: Canvas, bitmapMatrix: Matrix, dotMatrix: Matrix, event: MotionEvent): Boolean {
        // The eraser width in canvas units travels in the dot's force field, and drawDot
        // multiplies it by scale to get the stroke width.
        val force = toCanvasLength(baseWidth, bitmapMatrix)
        PenLogger.info("EraserWidth:" + eraserPaint.strokeWidth + " -> " + eraserPaint.strokeWidth.toInt())
        var dotType: Dot.DotType? = null
        val dotUnit = DotUnit()
        dotUnit.timestamp = TimeProvider.now()
        dotUnit.x = event.x.toInt()
        dotUnit.y = event.y.toInt()
        dotUnit.pageId = pageId
        dotUnit.bookId = bookId
        dotUnit.actionType = PenStroke.ACTION_ERASER
        dotUnit.force = force
        cursor.x = event.x
        cursor.y = event.y

        // Masking strips the pointer index so actions compare by kind; a second finger hides the
        // cursor, and every other action is consumed without caching or drawing.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> dotType = Dot.DotType.PEN_DOWN
            MotionEvent.ACTION_UP -> dotType = Dot.DotType.PEN_UP
            MotionEvent.ACTION_MOVE -> dotType = Dot.DotType.PEN_MOVE
            MotionEvent.ACTION_POINTER_DOWN -> {
                cursor.visible = false
                return true
            }
            else -> return true
        }
        dotUnit.type = dotType
        if (dotType == Dot.DotType.PEN_UP) {
            // The cache gets the bitmap-then-dot mapping while the canvas gets only the bitmap
            // mapping.
            PenDotCacheHelper.onDot(transformDotPair(dotUnit, dotMatrix, bitmapMatrix))
            drawDot(canvas, transformDot(dotUnit, bitmapMatrix), null)
            cursor.visible = false
        } else {
            // Cache
            PenDotCacheHelper.onDot(transformDotPair(dotUnit, dotMatrix, bitmapMatrix))
            drawDot(canvas, transformDot(dotUnit, bitmapMatrix), null)
            cursor.visible = true
        }
        return true
    }

    /**
     * Draw rubber dots
     *
     * @param canvas Canvas
     * @param dot Dot to draw
     * @param paint Paint to use
     */
    fun drawDot(canvas: Canvas, dot: DotUnit, paint: Paint?) {
        // Dots of any other action type are ignored, leaving the path and previous position
        // unchanged.
        if (dot.actionType == PenStroke.ACTION_ERASER) {
            touchX = dot.x.toFloat()
            touchY = dot.y.toFloat()
            when (dot.type) {
                Dot.DotType.PEN_DOWN -> {
                    path.reset()
                    path.moveTo(touchX, touchY)
                }
                else -> {
                    if (prevX != 0f) { // Draw only if finger position exists
                        // Each segment ends halfway between the previous and current dot, so the
                        // drawn path lags half a segment behind the touch.
                        path.quadTo(prevX, prevY, (prevX + touchX) / 2, (prevY + touchY) / 2)
                    } else { // No previous point yet: start a new path here
                        path.reset()
                        path.moveTo(touchX, touchY)
                    }
                }
            }
            prevX = touchX
            prevY = touchY
            var usedPaint: Paint = eraserPaint
            if (paint != null) {
                usedPaint = paint
                // A caller-supplied paint has its stroke width overwritten and keeps that width
                // after the call.
                paint.strokeWidth = dot.force * scale
            } else {
                eraserPaint.strokeWidth = dot.force * scale
            }
            canvas.drawPath(path, usedPaint)
        }
    }

    /**
     * Draw a stroke with the eraser paint
     *
     * @param canvas Canvas to draw on
     * @param stroke PenStroke
     * @param dotMatrix Matrix to apply to the stroke
     * @param paint Not used; the eraser paint is always used
     */
    fun drawStroke(canvas: Canvas, stroke: PenStroke, dotMatrix: Matrix, paint: Paint?) {
        val strokePath = Path()
        for (i in 0 until stroke.list.size) {
            val dot = stroke.list[i]
            if (i == 0) {
                // Width is taken once from the first dot's f value, so the whole stroke is erased
                // at one width.
                eraserPaint.strokeWidth = dot.f * scale
                strokePath.moveTo(dot.x.toFloat(), dot.y.toFloat())
            } else {
                val prev = stroke.list[i - 1]
                strokePath.quadTo(prev.x.toFloat(), prev.y.toFloat(), (prev.x + dot.x) / 2.0f, (prev.y + dot.y) / 2.0f)
            }
        }
        strokePath.transform(dotMatrix)
        canvas.drawPath(strokePath, eraserPaint)
    }

    /**
     * Holds the cursor's position, radius, fill paint and visibility; handleTouch updates position
     * and visibility, and setEraserWidth updates radius.
     */
    class EraserCursor {
        var x = -1f
        var y = -1f
        var radius = 20f

        val paint = Paint()
        var visible = false

        init {
            paint.isAntiAlias = true
            paint.strokeWidth = 1f
            paint.color = Color.LTGRAY
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.strokeJoin = Paint.Join.ROUND
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeMiter = 0.3f
        }
    }

    val cursor = EraserCursor()

}
