package com.zenvavia.aiwriter.widget

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.widget.TextView
import com.yanzhenjie.loading.R

/**
 * The app's one "please wait" dialog: a spinning LoadingView and a message. Showing it again
 * replaces the one that is open.
 */
object LoadingDialog {
    private var dialog: Dialog? = null

    /**
     * @param theme a dialog style, or 0 for the loading style
     * @param message the text under the spinner, or null for the default text
     */
    @JvmStatic
    fun show(context: Context, theme: Int, message: String?) {
        dismiss()
        val d = Dialog(context, if (theme == 0) R.style.loadingDialog else theme)
        d.setContentView(R.layout.loading_wait_dialog)
        d.setCancelable(false)
        d.setCanceledOnTouchOutside(false)
        if (!TextUtils.isEmpty(message)) {
            d.findViewById<TextView>(R.id.loading_tv_message)?.text = message
        }
        d.show()
        dialog = d
    }

    @JvmStatic
    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
