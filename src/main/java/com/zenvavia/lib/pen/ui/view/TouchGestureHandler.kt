/*
 * Turns raw touch events into drag, scale and fling callbacks on a GestureListener. onTouchEvent
 * passes each event first to a ScaleGestureDetector, which reports pinch factors and focus points,
 * then to handleTouch, which follows one active pointer for drag deltas and, on release, measures
 * fling velocity with a VelocityTracker. The active pointer id, last position and pointerIndex
 * carry over between events, so a gesture's events must arrive in order starting with ACTION_DOWN.
 * isScaling and isDragging let the caller see whether a gesture is under way; isDragging is
 * cleared only by the next ACTION_DOWN.
 */
package com.zenvavia.lib.pen.ui.view

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Handles touch gesture detection: drag, fling and scale.
 */
class TouchGestureHandler(context: Context, private val listener: GestureListener) {

    companion object {
        private const val INVALID_POINTER_ID = -1
    }

    private val touchSlop: Float
    private val minFlingVelocity: Float
    private val scaleDetector: ScaleGestureDetector
    private var velocityTracker: VelocityTracker? = null
    private var lastX: Float = 0f
    private var lastY: Float = 0f
    private var isDragging: Boolean = false
    private var activePointerId = INVALID_POINTER_ID
    private var pointerIndex = 0

    init {
        val viewConfiguration = ViewConfiguration.get(context)
        // With a slop of zero, the first ACTION_MOVE always starts a drag, even with no movement.
        touchSlop = 0f
        // A fling is reported only when the faster axis reaches the platform's minimum fling
        // velocity.
        minFlingVelocity = viewConfiguration.scaledMinimumFlingVelocity.toFloat()

        scaleDetector = ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.OnScaleGestureListener {
                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean = true

                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val scaleFactor = detector.scaleFactor
                    // NaN or infinite factors are dropped, so the listener never scales by them.
                    if (!java.lang.Float.isNaN(scaleFactor) && !java.lang.Float.isInfinite(scaleFactor)) {
                        listener.onScale(scaleFactor, detector.focusX, detector.focusY)
                        return true
                    }
                    return false
                }

                override fun onScaleEnd(detector: ScaleGestureDetector) {}
            }
        )
    }

    /**
     * Reads the active pointer at pointerIndex; an invalid index such as -1 from findPointerIndex
     * throws, and the first pointer's coordinates are used instead.
     */
    private fun getActiveX(event: MotionEvent): Float {
        return try {
            event.getX(pointerIndex)
        } catch (e: Exception) {
            event.x
        }
    }

    private fun getActiveY(event: MotionEvent): Float {
        return try {
            event.getY(pointerIndex)
        } catch (e: Exception) {
            event.y
        }
    }

    /**
     * Unpacks which pointer went down or up from the action, e.g. 1 when the second finger lifts.
     */
    fun getPointerIndex(action: Int): Int {
        return (action and MotionEvent.ACTION_POINTER_INDEX_MASK) shr MotionEvent.ACTION_POINTER_INDEX_SHIFT
    }

    private fun handleTouch(event: MotionEvent): Boolean {
        var defaultIndex = 0
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = event.getPointerId(0)
                // A new tracker is obtained on every press and recycled on ACTION_UP or
                // ACTION_CANCEL.
                velocityTracker = VelocityTracker.obtain()
                if (velocityTracker != null) {
                    velocityTracker!!.addMovement(event)
                }
                lastX = getActiveX(event)
                lastY = getActiveY(event)
                isDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Indices shift when a finger lifts, so the active pointer's index is read from this
                // event.
                pointerIndex = event.findPointerIndex(activePointerId)
                val x = getActiveX(event)
                val y = getActiveY(event)
                val dx = x - lastX
                val dy = y - lastY
                if (!isDragging) {
                    isDragging = sqrt((dx * dx + dy * dy).toDouble()) >= touchSlop
                }
                if (isDragging) {
                    listener.onDrag(dx, dy)
                    // The last position advances only while dragging, so each onDrag delta is
                    // measured from the previously reported point.
                    lastX = x
                    lastY = y
                    if (velocityTracker != null) {
                        velocityTracker!!.addMovement(event)
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                activePointerId = INVALID_POINTER_ID
                if (isDragging && velocityTracker != null) {
                    lastX = getActiveX(event)
                    lastY = getActiveY(event)
                    velocityTracker!!.addMovement(event)
                    // Velocity is in pixels per second; the listener gets the release point and
                    // the negated velocity.
                    velocityTracker!!.computeCurrentVelocity(1000)
                    val vX = velocityTracker!!.xVelocity
                    val vY = velocityTracker!!.yVelocity
                    if (max(abs(vX), abs(vY)) >= minFlingVelocity) {
                        listener.onFling(lastX, lastY, -vX, -vY)
                    }
                }
                if (velocityTracker != null) {
                    velocityTracker!!.recycle()
                    velocityTracker = null
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                activePointerId = INVALID_POINTER_ID
                if (velocityTracker != null) {
                    velocityTracker!!.recycle()
                    velocityTracker = null
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex = getPointerIndex(event.action)
                // When the tracked finger lifts, tracking moves to another finger that is still
                // down, and its position becomes the new reference so the next delta does not
                // jump.
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    val newIndex = if (pointerIndex == 0) 1 else 0
                    activePointerId = event.getPointerId(newIndex)
                    lastX = event.getX(newIndex)
                    lastY = event.getY(newIndex)
                }
            }
        }

        // After every event pointerIndex is refreshed for the active pointer, or for pointer id 0
        // once no pointer is active.
        val pid = if (activePointerId != INVALID_POINTER_ID) activePointerId else defaultIndex
        pointerIndex = event.findPointerIndex(pid)
        return true
    }

    fun isScaling(): Boolean = scaleDetector.isInProgress

    fun isDragging(): Boolean = isDragging

    fun onTouchEvent(ev: MotionEvent): Boolean {
        try {
            // The scale detector sees every event, including presses, before the drag logic; an
            // IllegalArgumentException from either step is swallowed and the event still counts as
            // handled.
            scaleDetector.onTouchEvent(ev)
            return handleTouch(ev)
        } catch (e: IllegalArgumentException) {
            return true
        }
    }
}
