/*
 * Lays the content across the full width and the menu buttons side by side past its right edge,
 * then shows the menu by scrolling the whole view rather than moving children. Touch moves scroll
 * it within 0 to the menus' total width, and settle snaps to either end and reports a change only
 * when the open state flips.
 */
package com.zenvavia.aiwriter.widget.swipemenu

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

/**
 * A list row whose first child is the content and whose other children are menu buttons lying to
 * its right: swiping left reveals the menu, swiping right or [closeMenu] hides it again.
 */
class SwipeMenuLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var swipeEnable = true
    private var downX = 0f
    private var lastX = 0f
    private var dragging = false
    private var changeListener: (() -> Unit)? = null
    private var open = false

    /**
     * Summed anew on each use from the visible menu children's measured widths.
     */
    private val menuWidth: Int
        get() = (1 until childCount).map { getChildAt(it) }.filter { it.visibility != View.GONE }.sumBy { it.measuredWidth }

    fun setSwipeEnable(enable: Boolean) {
        swipeEnable = enable
        if (!enable) closeMenu()
    }

    /** Called whenever the menu opens or closes. */
    fun setOnChangeListener(listener: () -> Unit) {
        changeListener = listener
    }

    fun closeMenu() = settle(false)

    private fun settle(toOpen: Boolean) {
        scrollTo(if (toOpen) menuWidth else 0, 0)
        if (open != toOpen) {
            open = toOpen
            changeListener?.invoke()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val content = getChildAt(0)
        measureChild(content, widthMeasureSpec, heightMeasureSpec)
        val height = content.measuredHeight
        // Menu children are measured at their own width and forced to the content's height.
        for (i in 1 until childCount) {
            measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(resolveSize(content.measuredWidth, widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // The content takes the whole width; menus start at its right edge, so they show only
            // once scrollX is above 0.
            val w = if (i == 0) r - l else child.measuredWidth
            child.layout(x, 0, x + w, child.measuredHeight)
            x += w
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeEnable) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                lastX = ev.x
                dragging = false
            }
            // Only horizontal movement counts; once past the slop, later events are taken from the
            // children.
            MotionEvent.ACTION_MOVE -> if (Math.abs(ev.x - downX) > touchSlop) dragging = true
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeEnable) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                lastX = ev.x
            }
            MotionEvent.ACTION_MOVE -> {
                // Keeps the parent, such as a list, from taking over the gesture mid-swipe.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Moving the finger 30 px left raises scrollX by 30, clamped to 0..menuWidth.
                scrollTo((scrollX + (lastX - ev.x).toInt()).coerceIn(0, menuWidth), 0)
                lastX = ev.x
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // With menuWidth 200, scrollX 120 opens the menu to 200, and exactly 100 closes
                // it.
                dragging = false
                // the menu snaps open when more than half of it shows
                settle(scrollX > menuWidth / 2)
            }
        }
        return true
    }
}
