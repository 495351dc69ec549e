/*
 * Draws a grey full ring, a blue arc over it for the progress, and the whole percent as text in
 * the middle. setmProgress stores the clamped value and asks for a redraw, and onDraw reads it
 * afresh each time.
 */
package com.zenvavia.aiwriter.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import java.util.Locale

/**
 * A round progress indicator with the percentage in its middle; it may be set from any thread.
 */
class CirclePgBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    private var mProgress = 0.0

    init {
        for (p in arrayOf(track, arc)) {
            p.style = Paint.Style.STROKE
            // Width is 6 dp: at density 2 it is 12 px.
            p.strokeWidth = 6 * density
        }
        track.color = Color.parseColor("#DDDDDD")
        arc.color = Color.parseColor("#137EFB")
        text.color = Color.parseColor("#333333")
        text.textAlign = Paint.Align.CENTER
        text.textSize = 16 * density
    }

    /** @param progress percent, 0 to 100 */
    fun setmProgress(progress: Double) {
        // Out of range values are clamped, e.g. 130 draws as 100 and -5 as 0.
        mProgress = progress.coerceIn(0.0, 100.0)
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A stroke is centred on its path, so insetting by a full width keeps the ring inside the
        // view.
        val inset = track.strokeWidth
        bounds.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(bounds, 0f, 360f, false, track)
        // Starts at -90°, the top, and sweeps 3.6° per percent; e.g. 25 gives a 90° quarter.
        canvas.drawArc(bounds, -90f, (mProgress * 3.6).toFloat(), false, arc)
        // toInt truncates, so 99.9 shows 99%; a third of the text size lowers the baseline so the
        // digits sit near the centre.
        canvas.drawText(String.format(Locale.US, "%d%%", mProgress.toInt()), width / 2f, height / 2f + text.textSize / 3, text)
    }
}
