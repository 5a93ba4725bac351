/*
 * Builds 12-hour clock text: the current time placed before a companion's message for announcing,
 * or a given hour and minute.
 */
package com.lannonex.samaymitra.utils

import com.lannonex.samaymitra.model.TimeCompanion
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

fun buildAnnouncement(companion: TimeCompanion): String {
    val currentTime = SimpleDateFormat(
        "h:mm a",
        Locale.ENGLISH
    ).format(Calendar.getInstance().time)

    return "The time is $currentTime. ${companion.message}"
}

fun formatTime(hour: Int, minute: Int): String {
    val calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
    }

    // Pads the hour to two digits and follows the device locale; in an English locale, hour 19 and
    // minute 5 give 07:05 PM.
    return SimpleDateFormat("hh:mm a", Locale.getDefault())
        .format(calendar.time)
}
