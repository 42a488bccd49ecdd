package com.peldadex.cashback.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateUtils{

    private val dateTimeFormat = "yyyy-MM-dd HH:mm:ss"

    private val dateFormat = "yyyy-MM-dd"

    private val monthFormat = "yyyy-MM"

    private val minuteFormat = "yyyy-MM-dd HH:mm"

    private val shortDateFormat = "MM/dd"

    private val timeFormat = "HH:mm:ss"

    private val shortTimeFormat = "HH:mm"

    private val usDateFormat = "MM/dd/yyyy"

    /**
     * Get the [timestamp] in format [usDateFormat]
     */
    fun formatTimestamp(timestamp: Long): String{
        // Builds a new formatter on each call, so callers share no SimpleDateFormat state; uses
        // the default time zone.
        return SimpleDateFormat(usDateFormat).format(Date(timestamp))
    }

    /**
     * Get the difference in seconds between the current
     * date time and the specified one
     */
    fun secondsUntil(timestamp: Long): Long {
        // Negative once the timestamp has passed; integer division truncates toward zero, e.g.
        // 2500 ms ahead gives 2.
        return (timestamp - Calendar.getInstance().timeInMillis) / 1000
    }
}
