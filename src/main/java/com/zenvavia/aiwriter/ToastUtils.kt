/*
 * Context extensions for short toasts: string messages are centred, resource messages use the
 * default position, and showDebugToast appears only in debug builds.
 */
package com.zenvavia.aiwriter

import android.content.Context
import android.view.Gravity
import android.widget.Toast

fun Context.showToast(msgRes: Int) {
    Toast.makeText(this, msgRes, Toast.LENGTH_SHORT).show()
}

fun Context.showToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).apply {
        setGravity(Gravity.CENTER, 0, 0)
    }.show()
}

fun Context.isDebug(): Boolean {
    return AIWriteApplication.isDebug()
}

fun Context.showDebugToast(msg: String) {
    if (AIWriteApplication.isDebug()) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
