/*
 * Keeps the header as child 0 and treats child 1 as the content; one offset moves both, with the
 * header laid out just above the content's top. Drags change the offset through setOffset, which
 * only requests a layout, and the release decides between refreshing and snapping back; while
 * refreshing, the layout does not take drags from the content until finishRefresh.
 */
package com.zenvavia.aiwriter.widget.smartrefresh

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.zenvavia.aiwriter.widget.smartrefresh.header.ClassicsHeader

/**
 * Pull to refresh around one content view: pulling down while the content is at its top shows a
 * ClassicsHeader; releasing past the header's height starts the refresh listener, and
 * [finishRefresh] puts the content back.
 */
class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    private val header = ClassicsHeader(context)
    private val headerHeight = (60 * resources.displayMetrics.density).toInt()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var refreshListener: (() -> Unit)? = null
    private var downY = 0f
    private var offset = 0
    private var refreshing = false

    init {
        addView(header)
    }

    /**
     * The header is added in init, so the first child added after it, such as one from XML, is the
     * content; any further child is neither measured nor laid out.
     */
    private val content: View?
        get() = if (childCount > 1) getChildAt(1) else null

    fun setOnRefreshListener(listener: () -> Unit) {
        refreshListener = listener
    }

    fun finishRefresh() {
        refreshing = false
        header.setState(ClassicsHeader.State.FINISH)
        setOffset(0)
    }

    private fun setOffset(value: Int) {
        offset = value
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The header is always headerHeight tall and the content fills the whole view.
        header.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY))
        content?.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // At offset 0 the header lies from -headerHeight to 0, outside the view.
        header.layout(0, offset - headerHeight, r - l, offset)
        content?.layout(0, offset, r - l, offset + b - t)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            // Taken over only for a downward move past the slop while the content cannot scroll
            // further up and no refresh is running.
            MotionEvent.ACTION_MOVE ->
                return !refreshing && ev.y - downY > touchSlop && content?.canScrollVertically(-1) == false
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> {
                // the content follows at half the finger's distance
                val pulled = ((ev.y - downY) / 2).toInt().coerceAtLeast(0)
                // With headerHeight 180 px, a 360 px finger move reaches RELEASE; upward moves
                // clamp the offset to 0.
                header.setState(if (pulled >= headerHeight) ClassicsHeader.State.RELEASE else ClassicsHeader.State.PULLING)
                setOffset(pulled)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (offset >= headerHeight) {
                    refreshing = true
                    header.setState(ClassicsHeader.State.REFRESHING)
                    setOffset(headerHeight)
                    // The header stays at full height until finishRefresh sets the offset back to
                    // 0.
                    refreshListener?.invoke()
                } else {
                    setOffset(0)
                }
            }
        }
        return true
    }
}
