/*
 * Wraps one private SharedPreferences file, named after the app package, behind typed get and put
 * calls. init must run first, because the lateinit field throws if read unset. Writes use apply,
 * so they are queued and saved asynchronously.
 */
package com.zenvavia.lib.pen.cache

import android.content.Context
import android.content.SharedPreferences

/**
 * <li>描述：工具类初始化</li>
 */
object PrefsHelper {

    private lateinit var sp:SharedPreferences

    @JvmStatic
    fun init(context: Context){
        // The application context gives the same file whichever Context is passed.
        sp = context.applicationContext.getSharedPreferences(
            context.packageName,
            Context.MODE_PRIVATE
        )
    }

    fun getString(key: String) = getString(key, "")

    fun putLong(key:String,value:Long){
        with(sp.edit()){
            putLong(key, value)
            apply()
        }
    }

    fun putString(key:String,value:String){
        with(sp.edit()){
            putString(key, value)
            apply()
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        with(sp.edit()){
            putBoolean(key, value)
            apply()
        }
    }

    fun getLong(key: String, defValue: Long):Long = sp.getLong(key, defValue)

    /**
     * A non-null default is returned for a missing key.
     */
    fun getString(key: String, defValue: String): String =
        sp.getString(key, defValue)!!

    fun getBoolean(key: String, defValue: Boolean): Boolean =
        sp.getBoolean(key, defValue)
}
