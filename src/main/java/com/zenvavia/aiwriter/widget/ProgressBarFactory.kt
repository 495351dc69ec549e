package com.zenvavia.aiwriter.widget

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import com.zenvavia.aiwriter.R

/**
 * Shows the one round progress dialog (video making) and hands out its bar.
 */
object ProgressBarFactory {
    private var dialog: Dialog? = null

    /** @param theme a dialog style, or 0 for the app's dialog style */
    @JvmStatic
    fun createProgressBar(context: Context, theme: Int): CirclePgBar {
        dismiss()
        val bar = CirclePgBar(context)
        val size = (120 * context.resources.displayMetrics.density).toInt()
        val d = Dialog(context, if (theme == 0) R.style.CustomDialog else theme)
        d.setContentView(bar, ViewGroup.LayoutParams(size, size))
        d.setCancelable(false)
        d.show()
        dialog = d
        return bar
    }

    @JvmStatic
    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
