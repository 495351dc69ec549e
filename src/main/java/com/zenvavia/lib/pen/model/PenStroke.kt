/*
 * Serializable stroke holding metadata and an ordered list of PenDots, converted to and from JSON
 * with Gson.
 */
package com.zenvavia.lib.pen.model

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.io.Serializable

/**
 * <li>描述：笔迹</li>
 */
class PenStroke : Serializable {

    companion object {

        /**
         * Values for action. PenDotCacheHelper copies its current action into that field.
         */
        const val ACTION_STROKE = 0
        const val ACTION_ERASER = 1
        const val ACTION_AUDIO = 2
        const val ACTION_MARK = 3

        /**
         * Malformed JSON gives null instead of an exception, but only JsonSyntaxException is
         * caught.
         */
        fun parse(json: String): PenStroke? {
            var result: PenStroke? = null
            try {
                result = GsonBuilder().create().fromJson(json, PenStroke::class.java)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
            return result
        }
    }

    var action: Int = 0 // 字的类型
    var time: Long = 0 // 时间
    var color: Int = 0 // 颜色
    var id: String = ""
    var page: Int = 0 // 页码
    var bookId: Int = 6 // 书本ID
    /**
     * Dots in arrival order. addDot appends without checking for repeats.
     */
    var list: MutableList<PenDot> = ArrayList()

    fun addDot(dot: PenDot) {
        list.add(dot)
    }

    /**
     * Output is JSON, so parse(toString()) restores the stroke.
     */
    override fun toString(): String = GsonBuilder().create().toJson(this)
}
