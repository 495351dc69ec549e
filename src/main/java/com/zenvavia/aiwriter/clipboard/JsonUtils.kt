/*
 * Wraps one shared Gson instance, which reads and writes Date fields as year-month-day
 * hour:minute:second text.
 */
package com.zenvavia.aiwriter.clipboard

import com.google.gson.GsonBuilder
import java.lang.reflect.Type

object JsonUtils {
    private val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()

    /**
     * 反序列化
     */
    fun <T> fromJson(gsonString: String, cls: Class<T>): T {
        return this.gson.fromJson(gsonString, cls)
    }

    /**
     * 序列化
     */
    fun toJson(`object`: Any): String {
        return this.gson.toJson(`object`)
    }

    /**
     * 将gsonString转化成 List<T>
     */
    fun <T> fromJsonList(gsonString: String, listType: Type): List<T> {
        // listType must carry the element type, for example from a TypeToken, because a bare List
        // class loses it.
        return this.gson.fromJson<List<T>>(gsonString, listType)
    }
}
