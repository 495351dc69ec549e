/*
 * Typed accessors over PrefsHelper with fixed keys; initCache must run before any other member is
 * used. Getters return built-in defaults when nothing is stored. The storage bucket and path
 * prefixes therefore fall back to those until a credentials response has been saved.
 */
package com.zenvavia.aiwriter

import android.content.Context
import com.zenvavia.lib.pen.cache.PrefsHelper

object AppPrefs {

    fun initCache(context: Context) {
        PrefsHelper.init(context)
    }

    fun setOssBucket(bucket: String) {
        PrefsHelper.putString("key_oss_bucket", bucket)
    }

    fun setOssDotFilePrefix(dotFilePrefix: String) {
        PrefsHelper.putString("key_oss_dot_file_prefix", dotFilePrefix)
    }

    fun setOssAudioFilePrefix(audioFilePrefix: String) {
        PrefsHelper.putString("key_oss_audio_file_prefix", audioFilePrefix)
    }

    fun setOssImgFilePrefix(imgFilePrefix: String) {
        PrefsHelper.putString("key_oss_img_file_prefix", imgFilePrefix)
    }


    fun setNewUserGuideShown(isShown:Boolean) {
        PrefsHelper.putBoolean("key_is_new_user_guide_showed", isShown)
    }

    /**
     * False until setNewUserGuideShown(true) has been stored.
     */
    fun isNewUserGuideShown():Boolean {
        return PrefsHelper.getBoolean("key_is_new_user_guide_showed", false)
    }

    fun setLowBatteryDialogShown(isShowed: Boolean) {
        PrefsHelper.putBoolean("key_has_low_battery_dialog_showed", isShowed)
    }

    fun isLowBatteryDialogShown(): Boolean {
        return PrefsHelper.getBoolean("key_has_low_battery_dialog_showed", false)
    }


    /**
     * These defaults apply until the application's credentials request succeeds; the prefix
     * defaults end with a slash.
     */
    fun getOssBucket(): String {
        return PrefsHelper.getString("key_oss_bucket", "aiwrite")
    }

    fun getOssDotFilePrefix(): String {
        return PrefsHelper.getString("key_oss_dot_file_prefix", "aiwrite/app/dotData/")
    }

    fun getOssAudioFilePrefix(): String {
        return PrefsHelper.getString("key_oss_audio_file_prefix", "aiwrite/app/record/")
    }

    fun getOssImgFilePrefix(): String {
        return PrefsHelper.getString("key_oss_img_file_prefix", "aiwrite/app/dotPicture/")
    }

    fun setNoteListLatestGetTime(latestTime:Long) {
        return PrefsHelper.putLong("key_note_list_latest_get_time",latestTime)
    }

    /**
     * Zero means no fetch time has been recorded yet.
     */
    fun getNoteListLatestGetTime():Long {
        return PrefsHelper.getLong("key_note_list_latest_get_time",0)
    }
}
