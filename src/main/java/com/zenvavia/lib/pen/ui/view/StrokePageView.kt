/*
 * Draws one page as stacked layers in onDraw: a cached template, an optional background image, the
 * page number and bottom rule, the stroke layer, then the mark layer. Pen dots and whole strokes
 * are painted off-screen into strokeBitmap, with marks also using markBitmap, through a renderer
 * chosen by action type, and a redraw is then posted. Paints, edit mode, eraser radius and the dot
 * transform are read from the owning StrokeView, which only the four-argument constructor sets, so
 * drawing and touch handling depend on it. Drag and scale callbacks from TouchGestureHandler
 * change transformMatrix, which is clamped to the page and applied to the template, stroke and
 * mark layers.
 */
package com.zenvavia.lib.pen.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.zenvavia.lib.pen.PenLogger
import com.zenvavia.lib.pen.R
import com.zenvavia.lib.pen.cache.PenDotCacheHelper
import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.model.PenStroke
import com.zenvavia.lib.pen.ui.render.MarkRenderer
import com.zenvavia.lib.pen.ui.render.PenEraser
import com.zenvavia.lib.pen.ui.render.SimplePenRenderer
import java.text.DecimalFormat

/**
 * A single page of a [StrokeView] that renders strokes, marks and the page template,
 * and supports dragging and zooming.
 */
class StrokePageView : View, GestureListener {

    // ========== Constructors ==========

    constructor(context: Context) : super(context) {
        // Only gestures, canvases and paints are set up here; page size and parentView are left
        // for the four-argument constructor or for layout.
        gestureHandler = TouchGestureHandler(context, this)
        edgeState = EdgeState.EDGE_NONE
        markCanvas = Canvas()

        edgePaint.style = Paint.Style.STROKE
        // edgePaint is only used to draw bgBitmap, so an alpha of 70 out of 255 makes the
        // background image partly transparent.
        edgePaint.alpha = 70

        texPaint.isAntiAlias = true
        texPaint.color = Color.parseColor("#C8CED4")
        texPaint.strokeWidth = 10f
        // Text size is 10 dp converted to pixels, e.g. 20 px at density 2.
        texPaint.textSize = 10 * context.resources.displayMetrics.density
    }

    constructor(
        context: Context,
        width: Int,
        height: Int,
        view: StrokeView
    ) : this(context) {
        // The page size must be set before the first bitmap is created, because createStrokeBitmap
        // returns null while either side is zero.
        pageWidth = width
        pageHeight = height
        parentView = view
        eraser.setScale(view.getBaseStrokeWidth())
    }

    // ========== Enums ==========

    enum class EdgeState {
        /**
         * Records which horizontal edge the page was clamped to by checkMatrixBounds; EDGE_BOTH
         * means the scaled page is no wider than the view and is pinned to the left.
         */
        EDGE_NONE,
        EDGE_LEFT,
        EDGE_RIGHT,
        EDGE_BOTH
    }

    // ========== Fields ==========

    var pageIndex = 0
    var pageId = 0
    var bookId = 0
    /**
     * Off-screen stroke layer, created lazily by ensureBitmaps at page size and replaced by
     * clearStrokes.
     */
    var strokeBitmap: Bitmap? = null
    /**
     * Drawn untransformed at the view origin by drawBackground; getBitmap(true) copies it as the
     * base of a composite.
     */
    var bgBitmap: Bitmap? = null
    /**
     * Mark layer above the strokes, created lazily by ensureBitmaps or drawMarkLayer.
     */
    var markBitmap: Bitmap? = null

    private var templateBitmap: Bitmap? = null
    private val texPaint = Paint()
    private val edgePaint = Paint()
    private var defaultHeight = 600
    /**
     * View transform for drag and zoom: it starts as identity, scaleAt keeps its scale between 1
     * and 2, and checkMatrixBounds clamps its translation.
     */
    private val transformMatrix = Matrix()
    private var strokeCanvas = Canvas()
    private val eraser = PenEraser()
    private val penRenderer = SimplePenRenderer()
    private val markRenderer = MarkRenderer()
    private var gestureHandler: TouchGestureHandler
    private var edgeState: EdgeState
    private var markCanvas: Canvas
    private var pageWidth = 0
    private var pageHeight = 0
    private lateinit var parentView: StrokeView

    /**
     * Both paints are fetched from parentView on each access, so changes made in the StrokeView
     * apply on the next draw.
     */
    private val paint: Paint get() = parentView.getPaint()
    private val markPaint: Paint get() = parentView.getPaintMark()
    /**
     * Only the X scale is read; scaleAt always scales X and Y by the same factor, so it stands for
     * both.
     */
    private val curScaleFactor: Float
        get() = FloatArray(9).also { transformMatrix.getValues(it) }[Matrix.MSCALE_X]

    // ========== Drawing ==========

    fun drawDot(dot: DotUnit, refresh: Boolean = false) {
        // Bitmaps are created and the canvases rebound before every dot, so a dot can arrive
        // before the first onDraw.
        ensureBitmaps()
        // Each action has its renderer. Any other action returns before postInvalidate, so nothing
        // is redrawn.
        if (dot.actionType == PenStroke.ACTION_ERASER) {
            eraser.drawDot(strokeCanvas, dot, null)
        } else if (dot.actionType == PenStroke.ACTION_STROKE) {
            penRenderer.drawDot(strokeCanvas, dot, paint)
        } else if (dot.actionType == PenStroke.ACTION_MARK) {
            markRenderer.drawMarkedDot(strokeCanvas, dot, markPaint, markBitmap!!, markCanvas)
        } else {
            return
        }
        postInvalidate()
    }

    /**
     * Replays a whole stroke through the same renderers as drawDot; unlike drawDot, an unknown
     * action still posts a redraw.
     */
    fun drawStroke(stroke: PenStroke) {
        ensureBitmaps()
        applyStroke(stroke)
        postInvalidate()
    }

    /**
     * markBitmap is force-unwrapped, so a dot or draw must have created it first; no redraw is
     * posted here.
     */
    fun redrawMarks() {
        penRenderer.reset()
        markRenderer.flushMarks(strokeCanvas, markBitmap!!, markCanvas)
    }

    fun clearStrokes() {
        // A fresh transparent bitmap replaces the old one instead of erasing it; strokeCanvas
        // keeps pointing at the old bitmap until the next ensureBitmaps rebinds it, and markBitmap
        // is not cleared.
        strokeBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_4444)
        penRenderer.reset()
        markRenderer.reset()
        postInvalidate()
    }

    /**
     * Each renderer also receives the StrokeView's dot transform matrix; actions other than
     * eraser, stroke and mark are ignored.
     */
    private fun applyStroke(stroke: PenStroke) {
        if (stroke.action == PenStroke.ACTION_ERASER) {
            eraser.drawStroke(strokeCanvas, stroke, parentView.getDotTransformMatrix(), null)
        } else if (stroke.action == PenStroke.ACTION_STROKE) {
            penRenderer.drawStroke(strokeCanvas, stroke, parentView.getDotTransformMatrix(), paint)
        } else if (stroke.action == PenStroke.ACTION_MARK) {
            markRenderer.drawStrokeFaded(strokeCanvas, stroke, parentView.getDotTransformMatrix(), markPaint)
        }
    }

    // ========== onDraw ==========

    override fun onDraw(canvas: Canvas) {
        // Each layer covers the ones painted before it, so marks end up on top and the template at
        // the bottom.
        super.onDraw(canvas)
        drawTemplate(canvas)
        drawBackground(canvas)
        drawPageInfo(canvas)
        drawStrokeLayer(canvas)
        drawMarkLayer(canvas)
        PenLogger.error("mark", "onDraw")
    }

    // ========== onLayout ==========

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        PenLogger.error("onLayout:$top,$bottom")
        // The laid-out size replaces the constructor size, but bitmaps that already exist keep
        // their old dimensions.
        pageWidth = right - left
        pageHeight = bottom - top
    }

    // ========== Touch ==========

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While several fingers are down, the page is zoomed or the eraser is active, the parent
        // is told not to intercept, so this view keeps receiving the gesture.
        if (event.pointerCount > 1 || curScaleFactor != 1.0f) {
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (parentView.getEditMode() == StrokeView.EditMode.ERASER) {
            parent.requestDisallowInterceptTouchEvent(true)
        }

        val action = event.action and MotionEvent.ACTION_MASK
        when (action) {
            // Every press reaches the gesture handler so it can reset its tracking; the eraser
            // takes this page's ids only while its pageId is not positive, i.e. on the first
            // press.
            MotionEvent.ACTION_DOWN -> {
                gestureHandler.onTouchEvent(event)
                ensureBitmaps()
                if (eraser.pageId <= 0) {
                    eraser.pageId = pageId
                    eraser.setBookId(bookId)
                }
                PenDotCacheHelper.setAction(PenStroke.ACTION_ERASER)
                eraser.setEraserWidth(parentView.getEraserRadius())
                if (parentView.getEditMode() == StrokeView.EditMode.ERASER) {
                    eraser.handleTouch(strokeCanvas, transformMatrix, parentView.getDotTransformMatrix(), event)
                }
                // The cursor is shown only in eraser mode and is drawn by drawStrokeLayer.
                eraser.cursor.visible = parentView.getEditMode() == StrokeView.EditMode.ERASER
            }

            else -> {
                // In eraser mode a single-finger move goes to the eraser unless a drag or scale
                // has already started or several fingers are down.
                val handledByGesture = gestureHandler.isScaling() || gestureHandler.isDragging()
                if (parentView.getEditMode() != StrokeView.EditMode.ERASER
                    || handledByGesture
                    || event.pointerCount > 1
                ) {
                    gestureHandler.onTouchEvent(event)
                }

                // Checked again after the handler ran, since this event may have started a scale
                // or drag; the early return skips invalidate, which translateBy and scaleAt
                // already call when they change the matrix.
                val isScaling = gestureHandler.isScaling() || gestureHandler.isDragging()
                if (parentView.getEditMode() != StrokeView.EditMode.ERASER || isScaling) {
                    return true
                }
                eraser.handleTouch(strokeCanvas, transformMatrix, parentView.getDotTransformMatrix(), event)
            }
        }
        invalidate()
        return true
    }

    // ========== GestureListener callbacks ==========

    override fun onDrag(dx: Float, dy: Float) {
        // Drag and scale are applied to this page's matrix; flings are ignored.
        translateBy(dx, dy)
    }

    override fun onScale(scaleFactor: Float, pivotX: Float, pivotY: Float) {
        scaleAt(scaleFactor, pivotX, pivotY)
    }

    override fun onFling(startX: Float, startY: Float, velocityX: Float, velocityY: Float) {}

    // ========== Private drawing helpers ==========

    // Dots draw from background threads while onDraw runs on the UI thread; both may create the
    // mark bitmap.
    @Synchronized
    private fun ensureBitmaps() {
        // Both canvases are rebound on every call, which also picks up a stroke bitmap replaced by
        // clearStrokes; while the page has no size, strokeBitmap stays null.
        if (strokeBitmap == null) {
            strokeBitmap = createStrokeBitmap()
        }
        strokeCanvas.setBitmap(strokeBitmap)
        if (markBitmap == null) {
            markBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_4444)
        }
        markCanvas.setBitmap(markBitmap)
    }

    /**
     * Shares the lock with ensureBitmaps, so a dot thread and the UI thread cannot both create a
     * mark bitmap; nothing is drawn while the page has no size.
     */
    @Synchronized
    private fun drawMarkLayer(canvas: Canvas) {
        if (pageWidth == 0 || pageHeight == 0) return
        if (markBitmap == null) {
            markBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_4444)
        }
        if (markBitmap != null && !markBitmap!!.isRecycled) {
            canvas.drawBitmap(markBitmap!!, transformMatrix, null as Paint?)
        }
    }

    /**
     * Returns null until both sides are non-zero, so ensureBitmaps tries again on its next call.
     */
    private fun createStrokeBitmap(): Bitmap? {
        if (pageWidth == 0 || pageHeight == 0) return null
        return Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_4444)
    }

    /**
     * The stroke layer follows transformMatrix, but the eraser cursor is drawn in plain view
     * coordinates.
     */
    private fun drawStrokeLayer(canvas: Canvas) {
        if (strokeBitmap == null) return
        if (!strokeBitmap!!.isRecycled) {
            canvas.drawBitmap(strokeBitmap!!, transformMatrix, paint)
        }
        val cursor = eraser.cursor
        if (cursor.visible) {
            canvas.drawCircle(cursor.x, cursor.y, cursor.radius, cursor.paint)
        }
    }

    private fun drawTemplate(canvas: Canvas) {
        // The template is decoded once and cached; it is skipped when the StrokeView turns the dot
        // background off or before the page has a size.
        if (!parentView.isDrawDotBg() || pageWidth == 0 || pageHeight == 0) return
        if (templateBitmap == null) {
            // bookId selects the template drawable; every other id uses the default one.
            val res = when (bookId) {
                3 -> R.drawable.note_edit_bg_a6_line
                4 -> R.drawable.note_edit_bg_a5_line
                else -> R.drawable.note_edit_bg
            }
            val bitmap = BitmapFactory.decodeResource(context.resources, res)
                .copy(Bitmap.Config.ARGB_8888, true)
            // The template is stretched to the page size of its first draw and not rescaled later.
            templateBitmap = Bitmap.createScaledBitmap(bitmap, pageWidth, pageHeight, true)
        }
        if (templateBitmap != null && !templateBitmap!!.isRecycled) {
            canvas.drawBitmap(templateBitmap!!, transformMatrix, null as Paint?)
        }
    }

    /**
     * Page info is drawn without transformMatrix, so it stays fixed during drag and zoom.
     */
    private fun drawPageInfo(canvas: Canvas) {
        // At density 2 the gap is 42 px, so a 1000 px tall page puts the number's baseline at y
        // 958, with its left 60 px from the right edge.
        val gap = 21 * context.resources.displayMetrics.density
        texPaint.strokeWidth = 10f
        // Numbers are one-based and padded to two digits: pageIndex 0 prints 01 and pageIndex 11
        // prints 12.
        val pageNum = DecimalFormat("00").format((pageIndex + 1).toLong())
        canvas.drawText(pageNum, pageWidth.toFloat() - 60, pageHeight - gap, texPaint)
        // The rule is 1 dp thick and sits one stroke width above the bottom, so the whole line
        // stays inside the view.
        texPaint.strokeWidth = 1 * context.resources.displayMetrics.density
        canvas.drawLine(0f, pageHeight - texPaint.strokeWidth, pageWidth.toFloat(), pageHeight - texPaint.strokeWidth, texPaint)
    }

    private fun drawBackground(canvas: Canvas) {
        if (bgBitmap == null || bgBitmap!!.isRecycled) return
        canvas.drawBitmap(bgBitmap!!, 0f, 0f, edgePaint)
    }

    /**
     * With isWithBg false the live stroke bitmap itself is returned; with true, strokes are drawn
     * over a mutable copy of bgBitmap, which then must be non-null.
     */
    private fun getBitmap(isWithBg: Boolean): Bitmap? {
        if (!isWithBg) return strokeBitmap
        var bitmap: Bitmap? = bgBitmap!!.copy(Bitmap.Config.ARGB_4444, true)
        val canvas = Canvas(bitmap!!)
        canvas.drawBitmap(strokeBitmap!!, 0f, 0f, paint)
        return bitmap
    }

    // ========== Transform helpers ==========

    private fun translateBy(dx: Float, dy: Float): Boolean {
        // The drag delta is applied after the existing scale, in screen pixels, and then clamped.
        transformMatrix.postTranslate(dx, dy)
        checkMatrixBounds("drag", transformMatrix)
        invalidate()
        return false
    }

    private fun scaleAt(scaleFactor: Float, pivotX: Float, pivotY: Float): Boolean {
        var factor = scaleFactor
        PenLogger.error("scaleFactor:$factor")
        // Zooming in is allowed only below 2x and zooming out only above 1x, and the factor is
        // trimmed to land on the limit: at scale 1.8 a factor of 1.5 would give 2.7, so it becomes
        // 2 / 1.8, about 1.11.
        if ((curScaleFactor < 2.0f && factor > 1.0f) || (curScaleFactor > 1.0f && factor < 1.0f)) {
            val currentScale = curScaleFactor
            var newScale = factor * currentScale
            if (newScale < 1.0f) factor = 1.0f / currentScale
            if (newScale > 2.0f) factor = 2.0f / currentScale
            transformMatrix.postScale(factor, factor, pivotX, pivotY)
            checkMatrixBounds("Scale", transformMatrix)
            invalidate()
        }
        return false
    }

    private fun checkMatrixBounds(source: String, matrix: Matrix): Boolean {
        PenLogger.debug("source:$source")
        var rect = getMatrixRect(matrix)
        if (rect == null) return false
        PenLogger.error("rect:$rect")
        val viewHeight = pageHeight
        val imgHeight = rect.height()
        val imgWidth = rect.width()
        val right: Float
        val top: Float

        // A gap at the top pulls the page up and a gap at the bottom pushes it down; e.g. a page
        // 1000 px tall zoomed to 2000 px with its top at 50 moves up by 50.
        if (rect.top > 0) {
            top = -rect.top
        } else if (rect.bottom < viewHeight.toFloat()) {
            top = viewHeight.toFloat() - rect.bottom
        } else {
            top = 0f
        }

        // Horizontally the same clamp applies only when the page is wider than the view; otherwise
        // its left edge is pinned to 0.
        if (imgWidth > pageWidth) {
            if (rect.left > 0) {
                edgeState = EdgeState.EDGE_LEFT
                right = -rect.left
            } else if (rect.right < pageWidth.toFloat()) {
                right = pageWidth.toFloat() - rect.right
                edgeState = EdgeState.EDGE_RIGHT
            } else {
                right = 0f
                edgeState = EdgeState.EDGE_NONE
            }
        } else {
            right = -rect.left
            edgeState = EdgeState.EDGE_BOTH
        }

        // Both corrections are applied in one translation after the current transform.
        matrix.postTranslate(right, top)
        PenLogger.info("deltaX:$right , deltaY:$top")
        rect = getMatrixRect(matrix)
        if (rect == null) return false
        PenLogger.info("rectAfter:$rect")
        return true
    }

    /**
     * Maps the full page rectangle through the matrix to find where the page lands on screen.
     */
    private fun getMatrixRect(imageMatrix: Matrix): RectF? {
        val rect = RectF()
        rect.set(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat())
        imageMatrix.mapRect(rect)
        return rect
    }

    // ========== Snapshot ==========

    fun snapshot(): Bitmap? {
        // Returns the live stroke layer rather than a copy, and null before the first bitmap
        // exists.
        return getBitmap(false)
    }
}
