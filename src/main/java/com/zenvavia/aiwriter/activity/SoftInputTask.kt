/*
 * A TimerTask that, when run, opens or closes the soft keyboard for one EditText, as
 * SearchActivity.scheduleSoftInput schedules it.
 */
package com.zenvavia.aiwriter.activity

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.util.TimerTask

class SoftInputTask(private val txt: EditText, private val show: Boolean) : TimerTask() {

    override fun run() {
        val context: Context = txt.context
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (show) {
            // SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
            imm.showSoftInput(txt, InputMethodManager.SHOW_FORCED)
        } else {
            imm.hideSoftInputFromWindow(txt.windowToken, 0)
        }
    }
}
