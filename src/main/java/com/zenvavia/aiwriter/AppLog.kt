/*
 * Log facade that does nothing until setDebugEnabled(true) is called. The one-argument variants
 * build their tag from the calling method's stack frame, while the two-argument variants use the
 * tag they are given.
 */
package com.zenvavia.aiwriter

import android.text.TextUtils
import android.util.Log

object AppLog {

    private val LINE_SEPARATOR = System.getProperty("line.separator")

    /**
     * False until set, so every log call is dropped before the application enables it.
     */
    private var debugEnabled = false

    /**
     * Index 4 assumes a direct call from a one-argument log method, skipping the stack-trace
     * frames, this method and that wrapper; calling it from any deeper point names the wrong
     * frame. A caller com.a.MainActivity.onCreate yields the tag
     * "AiWriter,MainActivity.onCreate()".
     */
    private fun getCallerTag(): String {
        val targetLevel = 4
        val tagPrefix = "AiWriter"
        val stackTrace = Thread.currentThread().stackTrace
        val element = stackTrace[targetLevel]
        try {
            var callerClazzName = element.className
            callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1)
            val methodName = element.methodName
            return if (TextUtils.isEmpty(tagPrefix)) {
                String.format("%s.%s()", callerClazzName, methodName)
            } else {
                tagPrefix + "," + String.format("%s.%s()", callerClazzName, methodName)
            }
        } catch (e: IndexOutOfBoundsException) {
            return tagPrefix
        }
    }

    @JvmStatic
    fun setDebugEnabled(debugEnabled: Boolean) {
        this.debugEnabled = debugEnabled
    }

    @JvmStatic
    fun logInfo(msg:String) {
        if (debugEnabled) {
            Log.i(getCallerTag(),msg)
        }
    }
    @JvmStatic
    fun logInfo(tag:String,msg:String) {
        if (debugEnabled) {
            Log.i(tag,msg)
        }
    }

    @JvmStatic
    fun logError(msg:String) {
        if (debugEnabled) {
            Log.e(getCallerTag(),msg)
        }
    }

    @JvmStatic
    fun logError(tag:String,msg:String) {
        if (debugEnabled) {
            Log.e(tag,msg)
        }
    }

    @JvmStatic
    fun logWarn(tag:String,msg:String) {
        if (debugEnabled) {
            Log.w(tag,msg)
        }
    }

    @JvmStatic
    fun logDebug(tag:String,msg: String) {
        if (debugEnabled) {
            Log.d(tag, msg)
        }
    }
}
