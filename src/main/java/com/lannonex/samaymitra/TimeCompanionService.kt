/*
 * A foreground service that, for one stored companion picked by the id in its start intent, speaks
 * the current time and the companion's message at fixed steps inside its daily window. Two paths
 * can start the sequence. onStartCommand loads the companion and takes a wake lock. onInit
 * confirms that English speech is ready. Each path begins only if the other's part is already
 * done, and both check companionStarted. Each announcement posts the next one on a main-looper
 * Handler and rereads storage every time. When no slot remains today, it hands the next selected
 * day to AlarmScheduler and stops itself.
 */
package com.lannonex.samaymitra

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.core.app.NotificationCompat
import com.lannonex.samaymitra.model.TimeCompanion
import com.lannonex.samaymitra.utils.formatTime
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements OnInitListener so the TextToSpeech engine built in onCreate reports back to onInit on
 * its own schedule.
 */
class TimeCompanionService : Service(), TextToSpeech.OnInitListener {

    companion object {
        /**
         * Read as a long in onStartCommand. When it is absent the id becomes -1, and the service
         * stops unless a stored companion has that id.
         */
        const val EXTRA_COMPANION_ID = "extra_companion_id"

        private const val CHANNEL_ID = "time_companion_active_channel"
        /**
         * Shared by startForeground and updateNotification, so posting under this id replaces the
         * foreground notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 2001

        private const val TAG = "SAMAY_MITRA"
    }

    private var textToSpeech: TextToSpeech? = null
    /**
     * Set only after the engine reports SUCCESS and English is accepted. Until then announcements
     * are not started.
     */
    private var textToSpeechReady = false
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Every lookup in loadCurrentCompanion matches against this, including the lookups inside
     * scheduled callbacks.
     */
    private var companionId: Long = -1L
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Stops a second sequence when both onStartCommand and onInit reach beginCompanion. Only
     * onDestroy clears it.
     */
    private var companionStarted = false

    override fun onCreate() {
        super.onCreate()

        createNotificationChannel()

        val notification = createNotification(
            title = "Samay Mitra",
            message = "Preparing your Time Companion..."
        )

        // The service goes foreground at once with a placeholder text, before any companion is
        // known. updateNotification later replaces that text.
        startForeground(NOTIFICATION_ID, notification)

        // Initialization is asynchronous, and the result arrives in onInit.
        textToSpeech = TextToSpeech(applicationContext, this)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        Log.d(TAG, "TimeCompanionService started")

        // Each start intent overwrites the id. Because companionStarted stays true, a later start
        // with another id does not begin a new sequence, but the pending callback will reload the
        // companion by the new id.
        companionId = intent?.getLongExtra(
            EXTRA_COMPANION_ID,
            -1L
        ) ?: -1L

        val companion = loadCurrentCompanion()
        Log.d(TAG, "Loaded companion = ${companion?.title}")

        // A paused or deleted companion ends the service here, before the notification or wake
        // lock is touched.
        if (companion == null || !companion.isActive) {
            Log.d(TAG, "Service stopped: companion missing or inactive")
            stopSelf()
            return START_NOT_STICKY
        }

        updateNotification(companion)
        acquireWakeLock(companion)

        // If speech is not ready yet, onInit starts the sequence once initialization succeeds.
        if (textToSpeechReady && !companionStarted) {
            beginCompanion(companion)
        }

        // The system does not recreate the service after it is killed. Only the end-of-window path
        // hands the next day to AlarmScheduler.
        return START_NOT_STICKY
    }

    override fun onInit(status: Int) {
        Log.d(
            TAG,
            "TTS initialization status = $status"
        )

        if (status != TextToSpeech.SUCCESS) {
            Log.d(TAG, "Service stopped: TTS initialization failed")
            stopSelf()
            return
        }

        val languageResult =
            textToSpeech?.setLanguage(Locale.ENGLISH)

        // Either of these results means English cannot be spoken, so the service stops rather than
        // run silently.
        if (
            languageResult == TextToSpeech.LANG_MISSING_DATA ||
            languageResult == TextToSpeech.LANG_NOT_SUPPORTED
        ) {
            Log.d(TAG, "Service stopped: English voice unavailable")
            stopSelf()
            return
        }

        textToSpeechReady = true

        // Reloaded because onInit only has companionId, not the companion loaded in
        // onStartCommand.
        val companion = loadCurrentCompanion()

        if (companion == null || !companion.isActive) {
            stopSelf()
            return
        }

        if (!companionStarted) {
            beginCompanion(companion)
        }
    }

    /**
     * The first announcement is spoken at once, whatever the slot alignment. Later ones follow the
     * interval grid computed from the window start.
     */
    private fun beginCompanion(companion: TimeCompanion) {
        companionStarted = true

        Log.d(TAG, "Beginning companion")

        // Make sure only one internal sequence runs.
        handler.removeCallbacksAndMessages(null)

        speakAnnouncement(companion)
        scheduleFollowingAnnouncement(companion)
    }

    private fun scheduleFollowingAnnouncement(
        companion: TimeCompanion
    ) {
        Log.d(
            TAG,
            "Repeat interval = ${companion.intervalMinutes} minute(s)"
        )

        // Measured from now, so the slot just spoken, or any slot already passed, is skipped.
        val nextAnnouncementTime =
            calculateNextAnnouncementTime(
                companion = companion,
                afterTimeMillis = System.currentTimeMillis()
            )

        // Null means the next grid slot lies past today's end, so this window is finished.
        if (nextAnnouncementTime == null) {
            Log.d(
                TAG,
                "Today's companion finished. Scheduling next selected day."
            )

            val nextDayResult =
                AlarmScheduler.scheduleNextAnnouncement(
                    context = this,
                    companion = companion,
                    userName =
                        CompanionStorage.loadUserName(
                            this
                        )
                )

            Log.d(
                TAG,
                "SERVICE next-day scheduling result = " +
                        "$nextDayResult"
            )

            stopSelf()
            return
        }

        Log.d(
            TAG,
            "Next internal announcement = " +
                    formatLogTime(nextAnnouncementTime)
        )

        // Clamped so a slot that passed while this ran fires immediately instead of getting a
        // negative delay.
        val delayMillis =
            (
                    nextAnnouncementTime -
                            System.currentTimeMillis()
                    )
                .coerceAtLeast(0L)

        Log.d(
            TAG,
            "Internal callback delay = " +
                    "${delayMillis / 1000L} seconds"
        )

        // Each callback schedules the next with a fresh post, so the chain does not grow the call
        // stack.
        handler.postDelayed(
            {
                Log.d(
                    TAG,
                    "Internal repeat callback triggered"
                )

                // The companion is reread from storage so edits, pauses or deletion take effect at
                // the next slot.
                val currentCompanion =
                    loadCurrentCompanion()

                if (
                    currentCompanion == null ||
                    !currentCompanion.isActive
                ) {
                    Log.d(
                        TAG,
                        "Repeat stopped: companion " +
                                "missing or paused"
                    )

                    stopSelf()
                    return@postDelayed
                }

                speakAnnouncement(
                    currentCompanion
                )

                scheduleFollowingAnnouncement(
                    currentCompanion
                )
            },
            delayMillis
        )
    }

    private fun speakAnnouncement(
        companion: TimeCompanion
    ) {
        Log.d(
            TAG,
            "Entered speakAnnouncement()"
        )

        val userName =
            CompanionStorage.loadUserName(this)

        // Gives a spoken form such as "9:05 AM", independent of the device's locale.
        val currentTime =
            SimpleDateFormat(
                "h:mm a",
                Locale.ENGLISH
            ).format(Calendar.getInstance().time)

        val remainingMinutes =
            calculateRemainingMinutes(companion)

        val preparedMessage =
            prepareMessage(
                originalMessage = companion.message,
                remainingMinutes =
                    remainingMinutes
            )

        // For example, "Namaste Asha. The time is 9:05 AM. " followed by the prepared message.
        val textToSpeak =
            "Namaste $userName. " +
                    "The time is $currentTime. " +
                    preparedMessage

        Log.d(
            TAG,
            "Speaking: $textToSpeak"
        )

        // QUEUE_FLUSH drops any announcement still playing, so a late callback never queues up
        // behind an earlier one.
        textToSpeech?.speak(
            textToSpeak,
            TextToSpeech.QUEUE_FLUSH,
            null,
            "SAMAY_MITRA_ACTIVE_ANNOUNCEMENT"
        )
    }

    private fun prepareMessage(
        originalMessage: String,
        remainingMinutes: Int
    ): String {
        // Matches {sm} in any letter case with optional inner spaces, such as "{ SM }". With 1
        // minute left, "Ends in {sm}" becomes "Ends in 1 minute", and with 12 left it becomes
        // "Ends in 12 minutes".
        val pattern = Regex(
            pattern = "\\{\\s*sm\\s*\\}",
            option = RegexOption.IGNORE_CASE
        )

        if (!pattern.containsMatchIn(originalMessage)) {
            return originalMessage
        }

        val remainingDuration =
            if (remainingMinutes == 1) {
                "1 minute"
            } else {
                "$remainingMinutes minutes"
            }

        return originalMessage.replace(pattern, remainingDuration)
    }

    /**
     * Rounds up to whole minutes from the exact millisecond gap. For example, 90,500 ms gives
     * 1.51, and ceil makes that 2.
     */
    private fun calculateRemainingMinutes(
        companion: TimeCompanion
    ): Int {
        val now = Calendar.getInstance()

        val end = createTodayTime(
            companion.endHour,
            companion.endMinute
        )

        val startMinutes =
            companion.startHour * 60 + companion.startMinute

        val endMinutes =
            companion.endHour * 60 + companion.endMinute

        // An end at or before the start means the window crosses midnight, so from the start on
        // the end moves to tomorrow. Before the start, the window began yesterday and ends today.
        // Equal times give a 24-hour window.
        if (
            endMinutes <= startMinutes &&
            now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= startMinutes
        ) {
            end.add(Calendar.DAY_OF_YEAR, 1)
        }

        val remainingMillis =
            end.timeInMillis - now.timeInMillis

        val roundedMinutes =
            kotlin.math.ceil(remainingMillis / 60_000.0).toInt()

        // In a same-day window after its end, the gap is negative and is reported as 0.
        return roundedMinutes.coerceAtLeast(0)
    }

    /**
     * Steps from the window's start (yesterday's, for a window over midnight that is still
     * running) in interval-sized jumps to the first slot strictly after afterTimeMillis. This needs
     * a positive interval. Example: start 09:00, interval 15, end 10:00. At 09:20 this returns
     * 09:30. At 09:50 the next slot would be 10:05, past the end, so it returns null. A slot
     * exactly at the end is allowed.
     */
    private fun calculateNextAnnouncementTime(
        companion: TimeCompanion,
        afterTimeMillis: Long
    ): Long? {
        val start = createTodayTime(
            companion.startHour,
            companion.startMinute
        )

        val end = createTodayTime(
            companion.endHour,
            companion.endMinute
        )

        // Before today's start, a window over midnight is the one that began yesterday.
        if (end.timeInMillis <= start.timeInMillis) {
            if (afterTimeMillis < start.timeInMillis) {
                start.add(Calendar.DAY_OF_YEAR, -1)
            } else {
                end.add(Calendar.DAY_OF_YEAR, 1)
            }
        }

        // The 60L promotes the product to Long, so long intervals do not overflow Int before being
        // converted to milliseconds.
        val intervalMillis =
            companion.intervalMinutes * 60L * 1000L

        var nextAnnouncement =
            start.timeInMillis

        while (nextAnnouncement <= afterTimeMillis) {
            nextAnnouncement += intervalMillis
        }

        // The end is inclusive: a slot landing exactly on the end still counts.
        if (nextAnnouncement > end.timeInMillis) {
            return null
        }

        return nextAnnouncement
    }

    private fun acquireWakeLock(
        companion: TimeCompanion
    ) {
        // Because of this check, the timeout set on the first acquisition stays in force across
        // later start commands.
        if (wakeLock?.isHeld == true) {
            Log.d(TAG, "Wake lock already held")
            return
        }

        val powerManager =
            getSystemService(POWER_SERVICE)
                    as PowerManager

        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "SamayMitra:ActiveCompanionWakeLock"
        ).apply {
            // Without reference counting, the single release in onDestroy frees the lock no matter
            // how it was acquired.
            setReferenceCounted(false)
        }

        val remainingDurationMillis =
            calculateRemainingDurationMillis(
                companion
            )

        // Adding 59,999 before the integer division rounds up to whole minutes, for example 61,000
        // ms becomes 2.
        val remainingMinutes =
            (
                    (
                            remainingDurationMillis +
                                    59_999L
                            ) / 60_000L
                    )
                .toInt()
                .coerceAtLeast(0)

        prepareMessage(
            originalMessage =
                companion.message,
            remainingMinutes =
                remainingMinutes
        )

        // Acquiring with a timeout makes the system drop the lock on its own. For example, 30
        // minutes left gives 35 minutes, 1 minute left is raised to the 2-minute floor, and
        // anything above 24 hours is cut to 24 hours.
        val wakeLockTimeoutMillis =
            (remainingDurationMillis + 5L * 60L * 1000L)
                .coerceIn(
                    2L * 60L * 1000L,
                    24L * 60L * 60L * 1000L
                )

        try {
            wakeLock?.acquire(
                wakeLockTimeoutMillis
            )

            Log.d(
                TAG,
                "Wake lock acquired = " +
                        "${wakeLock?.isHeld}, " +
                        "timeout = " +
                        "$wakeLockTimeoutMillis ms"
            )
        } catch (exception: Exception) {
            Log.e(
                TAG,
                "Wake lock acquisition failed",
                exception
            )
        }
    }

    /**
     * Unlike calculateRemainingMinutes, this never returns less than one minute, so it is never
     * zero or negative even after a same-day window has ended.
     */
    private fun calculateRemainingDurationMillis(
        companion: TimeCompanion
    ): Long {
        val now = Calendar.getInstance()

        val end = createTodayTime(
            companion.endHour,
            companion.endMinute
        )

        val startMinutes =
            companion.startHour * 60 + companion.startMinute

        val endMinutes =
            companion.endHour * 60 + companion.endMinute

        // Same midnight rule as in calculateRemainingMinutes: for a window over midnight, from the
        // start time on, the end belongs to tomorrow.
        if (
            endMinutes <= startMinutes &&
            now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= startMinutes
        ) {
            end.add(Calendar.DAY_OF_YEAR, 1)
        }

        return (end.timeInMillis - now.timeInMillis)
            .coerceAtLeast(60_000L)
    }

    /**
     * Uses today's date in the device time zone, with seconds and milliseconds zeroed, so slot
     * times fall on exact minutes.
     */
    private fun createTodayTime(
        hour: Int,
        minute: Int
    ): Calendar {
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    private fun formatLogTime(
        timeMillis: Long
    ): String {
        return SimpleDateFormat(
            "dd MMM yyyy HH:mm:ss",
            Locale.ENGLISH
        ).format(Date(timeMillis))
    }

    /**
     * Each call reads the full list from storage. It returns null when no companion has the
     * current id.
     */
    private fun loadCurrentCompanion():
            TimeCompanion? {
        val companions =
            CompanionStorage.loadCompanions(this)

        return companions.firstOrNull {
            it.id == companionId
        }
    }

    /**
     * Low importance with sound and vibration off keeps the ongoing notification quiet. Creating a
     * channel with an existing id does not duplicate it.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Active Time Companion",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description =
                "Shown while a Time Companion is active."
            setSound(null, null)
            enableVibration(false)
        }

        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    private fun createNotification(
        title: String,
        message: String
    ): Notification {
        // Ongoing and silent, so the user cannot swipe it away while the service runs, and
        // rebuilding it does not alert again.
        return NotificationCompat.Builder(
            this,
            CHANNEL_ID
        )
            .setSmallIcon(
                android.R.drawable.ic_lock_idle_alarm
            )
            .setContentTitle(title)
            .setContentText(message)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setPriority(
                NotificationCompat.PRIORITY_LOW
            )
            .build()
    }

    /**
     * Posts under NOTIFICATION_ID, replacing the "Preparing" text shown by onCreate with the
     * companion's title and end time.
     */
    private fun updateNotification(
        companion: TimeCompanion
    ) {
        val endTime =
            formatTime(
                companion.endHour,
                companion.endMinute
            )

        val notification = createNotification(
            title = companion.title,
            message =
                "Time Companion active until $endTime"
        )

        getSystemService(NotificationManager::class.java)
            .notify(
                NOTIFICATION_ID,
                notification
            )
    }

    override fun onDestroy() {
        Log.d(
            TAG,
            "TimeCompanionService destroyed"
        )

        // Pending callbacks are removed before the engine shuts down, so no queued announcement
        // runs afterwards.
        handler.removeCallbacksAndMessages(null)

        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null

        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }

        wakeLock = null
        // Cleared so that, if the system creates the service again, the sequence can start fresh.
        companionStarted = false

        Log.d(TAG, "Wake lock before release = $wakeLock")

        super.onDestroy()
    }

    /**
     * The service is only ever started, never bound, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
