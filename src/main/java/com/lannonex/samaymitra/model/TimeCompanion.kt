/*
 * Holds one scheduled companion's message, time window, interval and repeat days.
 */
package com.lannonex.samaymitra.model

/**
 * The default id is the creation time in milliseconds.
 */
data class TimeCompanion(
    val id: Long = System.currentTimeMillis(),
    val title: String,
    val message: String,
    val startHour: Int,
    val startMinute: Int,
    val endHour: Int,
    val endMinute: Int,
    val intervalMinutes: Int,
    val repeatDays: Set<String>,
    val announceImmediately: Boolean,
    val isActive: Boolean = true
)
