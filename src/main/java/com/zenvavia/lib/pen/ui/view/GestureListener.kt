package com.zenvavia.lib.pen.ui.view

/**
 * The gestures TouchGestureHandler recognises on a page.
 */
interface GestureListener {
    fun onDrag(dx: Float, dy: Float)
    fun onScale(scaleFactor: Float, pivotX: Float, pivotY: Float)
    fun onFling(startX: Float, startY: Float, velocityX: Float, velocityY: Float)
}
