package com.zenvavia.aiwriter.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * A thin bar across the top of a web page that fills as the page loads (0 to 100).
 */
class WebProgressView(context: Context) : View(context) {
    private val paint = Paint()
    private var progress = 0

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun setProgress(progress: Int) {
        this.progress = progress.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width * progress / 100f, height.toFloat(), paint)
    }
}
