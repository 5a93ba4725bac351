package com.lannonex.samaymitra

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.lannonex.samaymitra.model.TimeCompanion
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Each companion has at most one pending alarm, keyed by companion.id.hashCode(), so scheduling
 * again for the same companion replaces the earlier alarm.
 */
object AlarmScheduler {

    /**
     * Schedules the next announcement for every active companion.
     */
    fun scheduleAllActiveCompanions(context: Context) {
        // The user name is read once and passed to every companion's alarm.
        val userName = CompanionStorage.loadUserName(context)
        CompanionStorage.loadCompanions(context)
            .filter { it.isActive }
            .forEach { companion ->
                scheduleNextAnnouncement(context, companion, userName)
            }
    }

    /**
     * Returns true if exact alarms may be scheduled (always true below Android 12).
     */
    fun canScheduleExactAlarm(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return alarmManager.canScheduleExactAlarms()
    }

    /**
     * Opens the "Alarms & reminders" settings page for the user to enable
     * exact alarms.
     */
    fun openExactAlarmSettings(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This settings action exists only on Android 12+. NEW_TASK is needed because the
            // context may not be an Activity.
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    fun cancelCompanion(context: Context, companionId: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AnnouncementReceiver::class.java)

        // Must use the same receiver and request code as scheduleAlarm, because extras do not
        // count when matching. FLAG_NO_CREATE returns null when no alarm exists, so nothing is
        // created just to cancel it.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            companionId.hashCode(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )

        // Cancelling the PendingIntent too makes later FLAG_NO_CREATE lookups return null.
        pendingIntent?.let {
            alarmManager.cancel(it)
            it.cancel()
        }
    }

    /**
     * Schedules a one-off announcement for the companion after the given delay
     * (one minute by default).
     */
    fun scheduleTestAnnouncement(
        context: Context,
        companion: TimeCompanion,
        userName: String,
        delayMillis: Long = 60_000L
    ) {
        // This skips the isActive, repeat-day and window checks. It shares the companion's request
        // code, so it replaces any pending regular alarm.
        scheduleAlarm(
            context = context,
            companion = companion,
            userName = userName,
            triggerTimeMillis = System.currentTimeMillis() + delayMillis
        )
    }

    /**
     * Returns false when the companion is inactive or no slot fits in the next eight days. True
     * means scheduleAlarm was reached.
     */
    fun scheduleNextAnnouncement(
        context: Context,
        companion: TimeCompanion,
        userName: String
    ): Boolean {
        if (!companion.isActive) {
            return false
        }

        val nextTriggerMillis = calculateNextTrigger(companion)

        if (nextTriggerMillis == null) {
            return false
        }

        // Locale.ENGLISH keeps month names the same whatever the device locale.
        Log.d(
            "SAMAY_MITRA",
            "Scheduling '${companion.title}' at " +
                    SimpleDateFormat(
                        "dd MMM yyyy HH:mm:ss",
                        Locale.ENGLISH
                    ).format(Date(nextTriggerMillis))
        )

        scheduleAlarm(
            context = context,
            companion = companion,
            userName = userName,
            triggerTimeMillis = nextTriggerMillis
        )

        return true
    }

    private fun scheduleAlarm(
        context: Context,
        companion: TimeCompanion,
        userName: String,
        triggerTimeMillis: Long
    ) {
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // On Android 12+, setting an exact alarm without this permission throws a
        // SecurityException, so the alarm is skipped with only a log line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val canSchedule = alarmManager.canScheduleExactAlarms()

            if (!canSchedule) {
                Log.e("SAMAY_MITRA", "EXACT ALARM NOT SCHEDULED: permission is OFF")
                return
            }
        }

        Log.d("SAMAY_MITRA", "Exact alarm permission confirmed")

        val intent = Intent(context, AnnouncementReceiver::class.java).apply {
            putExtra("companionId", companion.id)
            putExtra("userName", userName)
            putExtra("message", companion.message)
            putExtra("endHour", companion.endHour)
            putExtra("endMinute", companion.endMinute)
        }

        // Matches cancelCompanion. With FLAG_UPDATE_CURRENT, a reschedule refreshes the extras
        // instead of adding a second alarm.
        val requestCode = companion.id.hashCode()

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // RTC_WAKEUP uses wall-clock time and wakes the device. AllowWhileIdle lets it fire during
        // Doze.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerTimeMillis,
            pendingIntent
        )
    }

    /**
     * Finds the earliest future announcement time within the companion's
     * start/end window on one of its repeat days, looking at yesterday (whose
     * window may run past midnight), today and the next seven days.
     * Announcements fall on the grid start (+ interval unless
     * announcing immediately) + N * interval. Returns null if none fits.
     */
    private fun calculateNextTrigger(
        companion: TimeCompanion
    ): Long? {
        val now = Calendar.getInstance()
        var best: Long? = null
        // Example: 15 minutes gives 900,000 ms. Multiplying by a Long keeps the result in Long
        // range.
        val intervalMillis = companion.intervalMinutes * 60_000L

        // -1 finds yesterday's window still running after midnight. 0..7 covers eight days, so the
        // same weekday next week is still found after today's window has passed.
        for (dayOffset in -1..7) {
            // This keeps the current time of day, but only its date fields are read below.
            val candidateDay = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, dayOffset)
            }

            val dayKey = calendarDayToKey(
                candidateDay.get(Calendar.DAY_OF_WEEK)
            )

            if (dayKey !in companion.repeatDays) continue

            val startCal = Calendar.getInstance().apply {
                set(
                    candidateDay.get(Calendar.YEAR),
                    candidateDay.get(Calendar.MONTH),
                    candidateDay.get(Calendar.DAY_OF_MONTH),
                    companion.startHour,
                    companion.startMinute,
                    0
                )
                set(Calendar.MILLISECOND, 0)
            }

            val endCal = Calendar.getInstance().apply {
                set(
                    candidateDay.get(Calendar.YEAR),
                    candidateDay.get(Calendar.MONTH),
                    candidateDay.get(Calendar.DAY_OF_MONTH),
                    companion.endHour,
                    companion.endMinute,
                    0
                )
                set(Calendar.MILLISECOND, 0)
            }

            // Handle overnight spans (end time in next day)
            if (endCal.timeInMillis <= startCal.timeInMillis) {
                // Example: 22:00 to 02:00 ends at 02:00 the next day. Equal start and end gives a
                // 24-hour window.
                endCal.add(Calendar.DAY_OF_YEAR, 1)
            }

            // First announcement: at start if announcing immediately,
            // otherwise one interval after start
            var next = if (companion.announceImmediately) {
                startCal.timeInMillis
            } else {
                startCal.timeInMillis + intervalMillis
            }

            // If we're past the next scheduled time, align forward
            // to the next regular interval grid.
            if (next <= now.timeInMillis) {
                // Example: start 09:00, interval 15 min, not immediate, so next is 09:15. At 10:07
                // lateness is 52 min, ceil(52/15) = 4, and next becomes 10:15.
                val lateness = now.timeInMillis - next
                val skippedIntervals = Math.ceil(
                    lateness.toDouble() / intervalMillis
                ).toLong()
                next += skippedIntervals * intervalMillis

                // If still not strictly future (landed on a boundary),
                // move one more interval forward.
                if (next <= now.timeInMillis) {
                    // Example: at exactly 10:00, 45/15 = 3 lands on 10:00 itself, so this moves it
                    // to 10:15.
                    next += intervalMillis
                }
            }

            // Skip if the next announcement falls after the end time
            if (next > endCal.timeInMillis) continue

            // Pick the earliest valid next trigger across all checked days
            if (best == null || next < best) {
                // An earlier day can have no slot left while a later one does, so every day is
                // compared.
                best = next
            }
        }

        return best
    }

    /**
     * These keys must match the strings stored in repeatDays. An unknown value maps to "", which
     * matches no day.
     */
    internal fun calendarDayToKey(calendarDay: Int): String {
        return when (calendarDay) {
            Calendar.MONDAY -> "Mon"
            Calendar.TUESDAY -> "Tue"
            Calendar.WEDNESDAY -> "Wed"
            Calendar.THURSDAY -> "Thu"
            Calendar.FRIDAY -> "Fri"
            Calendar.SATURDAY -> "Sat"
            Calendar.SUNDAY -> "Sun"
            else -> ""
        }
    }
}
