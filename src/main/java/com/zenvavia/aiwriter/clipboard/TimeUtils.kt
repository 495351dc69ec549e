/*
 * Turns millisecond timestamps into display text. formatSmartTime shows only the clock time for
 * today and the full date for anything else. formatTime applies any pattern in the Chinese locale.
 * formatTimeOfDay treats its argument as an offset from today's midnight.
 */
package com.zenvavia.aiwriter.clipboard

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeUtils {

    /**
     * 获取系统当前时间戳(单位：毫秒)
     */
    fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    /**
     * 格式化成智能时间格式
     */
    fun formatSmartTime(timestamp: Long): String {
        val date = Date(timestamp)
        val calendar = Calendar.getInstance()

        calendar.time = date
        val year = calendar.get(Calendar.YEAR)
        val day = calendar.get(Calendar.DAY_OF_YEAR)

        // Both calendars use the default time zone, so "today" means the local day. The locale
        // affects only week fields, not YEAR or DAY_OF_YEAR.
        val now = Calendar.getInstance(Locale.CHINA)
        now.timeInMillis = currentTimeMillis()
        val curYear = now.get(Calendar.YEAR)
        val curDay = now.get(Calendar.DAY_OF_YEAR)

        val dateFormat: SimpleDateFormat
        // Both year and day of year must match. A timestamp from this morning gives hours and
        // minutes only, while one from late yesterday, even minutes ago, gives the date.
        if (year == curYear && day == curDay) {
            dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        } else {
            dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        }
        return dateFormat.format(timestamp)
    }

    /**
     * 格式化时间戳
     *
     * @param timeMillis    毫秒时间戳
     * @param formatString  时间格式字符串
     */
    fun formatTime(timeMillis: Long, formatString: String): String {
        val dateFormat = SimpleDateFormat(formatString, Locale.CHINA)
        return dateFormat.format(Date(timeMillis))
    }

    /**
     * 格式化时间点
     *
     * @param timeOfDay  时间点
     * @param timeFormatStr  时间格式字符串
     */
    fun formatTimeOfDay(timeOfDay: Long, timeFormatStr: String): String {
        val calendar = Calendar.getInstance()
        // Clearing every field below the day moves the calendar to the start of today in local
        // time.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // For example, 9,000,000 ms (2.5 hours) with the pattern "HH:mm" gives "02:30".
        val firstTimeMillis = calendar.timeInMillis + timeOfDay
        return formatTime(firstTimeMillis, timeFormatStr)
    }
}
