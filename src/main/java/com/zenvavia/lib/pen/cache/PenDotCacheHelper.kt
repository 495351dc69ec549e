/*
 * Groups incoming pen dots into strokes and gives each finished stroke to the one registered
 * listener when the pen lifts. onDot switches on the dot type. Pen-down opens a new PenStroke
 * stamped with time, page, book, action and color, and moves append to it. Pen-up appends any
 * final positioned dot, stamps action and color again, invokes the listener and clears the stroke.
 * lastX and lastY drop consecutive repeated coordinates.
 */
package com.zenvavia.lib.pen.cache

import com.zenvavia.lib.pen.PenLogger
import com.zenvavia.lib.pen.bitmap.TimeProvider
import com.zenvavia.lib.pen.constants.PaletteColor
import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.model.PenDot
import com.zenvavia.lib.pen.model.PenStroke
import com.midera.tqlpencomm.Dot

object PenDotCacheHelper {

    private var currentStroke: PenStroke? = null
    private var onStrokeListener: ((PenStroke) -> Unit)? = null

    private var action: Int = 0
    private var currentColor: PaletteColor = PaletteColor.COLOR_0

    /**
     * -1 means no previous dot. Both are reset at pen-up so the first dot of the next stroke is
     * not dropped as a repeat.
     */
    private var lastX = -1
    private var lastY = -1

    fun setAction(action: Int) {
        this.action = action
    }

    fun setColor(color: PaletteColor) {
        this.currentColor = color
    }

    fun setOnStrokeListener(listener: ((PenStroke) -> Unit)?) {
        this.onStrokeListener = listener
    }

    /**
     * 接收一个点
     */
    @Synchronized
    fun onDot(dot: DotUnit) {
        PenLogger.info("PenDotCacheHelper ->${dot.toString()}")
        when (dot.type) {
            Dot.DotType.PEN_DOWN -> appendDot(dot, true)
            Dot.DotType.PEN_MOVE -> appendDot(dot, false)
            Dot.DotType.PEN_UP -> {
                // A pen-up carrying -1 coordinates has no position, so only a real final point is
                // appended.
                if (dot.x != -1 && dot.y != -1) {
                    appendDot(dot, false)
                }

                lastX = -1
                lastY = -1
                currentStroke?.apply {
                    // Action and color are read again here, so a change made during a stroke
                    // applies to the whole stroke.
                    action = this@PenDotCacheHelper.action
                    color = currentColor.id
                    onStrokeListener?.invoke(this)
                }
                currentStroke = null
            }
            else -> Unit
        }
    }

    private fun appendDot(dot: DotUnit, newStroke: Boolean) {
        // A dot equal to the previous one, e.g. (10,20) after (10,20), is skipped; a pen-down at
        // the same spot therefore opens no new stroke.
        if (dot.x == lastX && dot.y == lastY) return
        // A move arriving with no open stroke also starts one.
        if (newStroke || currentStroke == null) {
            currentStroke = PenStroke().apply {
                time = TimeProvider.now()
                page = dot.pageId
                bookId = dot.bookId
                action = this@PenDotCacheHelper.action
                color = currentColor.id
            }
        }
        currentStroke?.addDot(PenDot(dot.x, dot.y, dot.force))
        lastX = dot.x
        lastY = dot.y
    }
}
