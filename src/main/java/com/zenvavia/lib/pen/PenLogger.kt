/*
 * Wraps android.util.Log behind one global on/off switch. The overloads that take only a message
 * build their tag from the calling class and method by reading the stack, while the overloads that
 * take a tag pass it straight to Log.
 */
package com.zenvavia.lib.pen

import android.text.TextUtils
import android.util.Log

object PenLogger {

    private var enabled = true

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        PenLogger.enabled = enabled
    }

    /**
     * Builds a log tag from the class and method that called the logging function.
     */
    private fun getMethodName(): String {
        val tag =  "PenLog"
        // Index 4 is taken as the caller of the public info, debug or error method; for
        // com.a.MainActivity.onCreate the tag becomes "PenLog,MainActivity.onCreate()".
        val element = Thread.currentThread().stackTrace[4]

        return try {
            var callerClazzName = element.className
            callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1)
            val result = String.format("%s.%s()", callerClazzName, element.methodName)
            if (!TextUtils.isEmpty(tag)) "$tag,$result" else result
        } catch (e: IndexOutOfBoundsException) {
            Log.d("PenLog", e.toString())
            // On failure the bare tag is returned so that logging still goes ahead.
            tag
        }

    }

    @JvmStatic
    fun info(msg: String) {
        if (enabled)
            Log.i(getMethodName(), msg)
    }

    @JvmStatic
    fun info(tag: String, msg: String) {
        if (enabled)
            Log.i(tag, msg)
    }

    @JvmStatic
    fun debug(msg: String) {
        if (enabled)
            Log.d(getMethodName(), msg)
    }

    @JvmStatic
    fun debug(tag: String, msg: String) {
        if (enabled)
            Log.d(tag, msg)
    }

    @JvmStatic
    fun error(msg: String) {
        if (enabled)
            Log.e(getMethodName(), msg)
    }

    @JvmStatic
    fun error(tag: String, msg: String) {
        if (enabled)
            Log.e(tag, msg)
    }
}
