/*
 * Robolectric tests cover speaking a companion on demand, the alarm that starts an announcement
 * window, the service that runs it, and how the next announcement time is chosen. Each test runs
 * in the time zone set by useNoonTimeZone, with exact alarms allowed and English available to the
 * speech shadow. Times are built relative to a now read once per test instance, through at and
 * today. trigger schedules one alarm, reads its time and cancels it, so the next call starts
 * clean.
 */
package com.lannonex.samaymitra

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lannonex.samaymitra.model.TimeCompanion
import com.lannonex.samaymitra.utils.formatTime
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Jobs 8 and 12: test now and preview, the scheduled announcement, and the next-slot rules. */
@RunWith(RobolectricTestRunner::class)
class AnnouncementTest : AppTest() {
    /**
     * JUnit builds a new instance per test, so this holds the zone from before setUp changes it,
     * and restoreZone puts it back.
     */
    private val zone = TimeZone.getDefault()
    private val minute = 60_000L
    /**
     * now is fixed once, and the scheduler reads the clock a little later, which is why several
     * checks allow a minute of slack.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        useNoonTimeZone()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Local hour and minute of now + [minutes], seconds dropped. */
    private fun at(minutes: Int): Pair<Int, Int> {
        // With now at 12:07:40, at(-10) gives (11, 57); the seconds are never read.
        val time = Calendar.getInstance().apply { timeInMillis = now + minutes * minute }
        return time.get(Calendar.HOUR_OF_DAY) to time.get(Calendar.MINUTE)
    }

    /**
     * The date stays today's even when at() wrapped past midnight. With now at 12:07:40,
     * today(at(60)) is today at 13:07:00.000.
     */
    private fun today(time: Pair<Int, Int>): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, time.first)
        set(Calendar.MINUTE, time.second)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun trigger(companion: TimeCompanion): Long? {
        if (!AlarmScheduler.scheduleNextAnnouncement(context, companion, "Asha")) return null
        // single() fails unless exactly one alarm is pending, so the cancel below is needed before
        // the next call in the same test.
        val alarm = scheduledAlarms.single()
        AlarmScheduler.cancelCompanion(context, companion.id)
        return alarm.triggerAtTime
    }

    /**
     * This always returns the newest engine, so after a service starts it refers to that service's
     * engine.
     */
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun testNowAndPreviewSpeakOnceTheEngineIsReady() {
        openHome(companion("Walk"))
        compose.onNodeWithText("Test").performClick()
        assertEquals("Voice engine is still getting ready. Please try again.", ShadowToast.getTextOfLatestToast())
        assertTrue(tts().spokenTextList.isEmpty())

        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onNodeWithText("Test").performClick()
        assertTrue(tts().lastSpokenText.matches(Regex("The time is \\d{1,2}:\\d{2} [AP]M\\. Walk message")))

        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("🔊 Hear Announcement Preview").performScrollTo().performClick()
        // Preview speaks through the same engine, so the count goes from one to two.
        assertEquals(2, tts().spokenTextList.size)
    }

    @Test
    fun alarmStartsTheServiceWhichSpeaksUntilTheEnd() {
        CompanionStorage.saveUserName(context, "Asha")
        val walk = companion(
            "Walk", start = at(-10), end = at(30), interval = 5, immediately = false,
            message = "Only {sm} left."
        )
        CompanionStorage.saveCompanions(context, listOf(walk))
        assertFalse(AlarmScheduler.scheduleNextAnnouncement(context, walk.copy(isActive = false), "Asha"))
        assertTrue(scheduledAlarms.isEmpty())

        assertTrue(AlarmScheduler.scheduleNextAnnouncement(context, walk, "Asha"))
        val alarm = scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The window began ten minutes ago, with a 5-minute grid and no immediate announcement, so
        // the next slot falls within five minutes.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 5 * minute)

        // Firing the alarm and idling the main looper delivers it, and the started service's
        // intent must carry the companion's id.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(context as android.app.Application).nextStartedService
        assertEquals(walk.id, started.getLongExtra(TimeCompanionService.EXTRA_COMPANION_ID, -1))

        Robolectric.buildService(TimeCompanionService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals(
            "Time Companion active until ${formatTime(walk.endHour, walk.endMinute)}",
            notification.extras.getString(Notification.EXTRA_TEXT)
        )
        // {sm} becomes the minutes left until the end. With the end at at(30) and seconds dropped,
        // that is 30 or 29, depending on the second at which the service reads the clock.
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(
            tts().lastSpokenText,
            tts().lastSpokenText.matches(Regex("Namaste Asha\\. The time is \\d{1,2}:\\d{2} [AP]M\\. Only (29|30) minutes left\\."))
        )
    }

    @Test
    fun serviceStopsForAMissingOrPausedCompanion() {
        CompanionStorage.saveCompanions(context, listOf(companion("Walk", active = false)))
        // The first id is expected to match the paused Walk saved above, and the second matches
        // nothing. In both cases the service stops itself and stays silent after init.
        for (id in listOf(companion("Walk").id, 999L)) {
            val intent = Intent(context, TimeCompanionService::class.java)
                .putExtra(TimeCompanionService.EXTRA_COMPANION_ID, id)
            val service = Robolectric.buildService(TimeCompanionService::class.java, intent)
                .create().startCommand(0, 1).get()
            assertTrue(shadowOf(service).isStoppedBySelf)
            tts().onInitListener.onInit(TextToSpeech.SUCCESS)
            assertTrue(tts().spokenTextList.isEmpty())
        }
    }

    @Test
    fun nextSlotRules() {
        // At the start when announcing immediately, else one interval later.
        val later = companion("Later", start = at(60), end = at(180))
        assertEquals(today(at(60)), trigger(later))
        // Without immediate announcement, the first slot is one interval later; 15 is the interval
        // companion() gives when none is set.
        assertEquals(today(at(60)) + 15 * minute, trigger(later.copy(announceImmediately = false)))

        // A window that began earlier stays on its interval grid.
        val late = trigger(companion("Late", start = at(-52), end = at(120), immediately = false))!!
        // Slots run at start + 15k. With the start 52 minutes back, they fall 37, 22 and 7 minutes
        // back, then about 8 minutes ahead, and the next line checks that this lies on the grid.
        assertTrue(late > now && late <= now + 15 * minute)
        assertEquals(0L, (late - today(at(-52))) % (15 * minute))

        // Today's window is over: the next repeat day, skipping days that are not.
        val over = companion("Over", start = at(-180), end = at(-60), days = setOf(dayKey(), dayKey(2)))
        // Today and dayKey(2) repeat but the day between does not, so after today's window ends,
        // the alarm lands at the same start two days on.
        assertEquals(today(at(-180)) + 2 * 24 * 60 * minute, trigger(over))

        // A window over midnight ends the next day.
        val night = companion("Night", start = 23 to 30, end = 0 to 30, interval = 60, immediately = false)
        // From 23:30, the first slot one hour later is 00:30, which equals the end, so a slot on
        // the end time is still scheduled.
        assertEquals(today(23 to 30) + 60 * minute, trigger(night))

        // A window over midnight that began yesterday still runs until today's end.
        val began = trigger(companion("Began", start = at(120), end = at(60)))!!
        // An end before the start means the window runs over midnight. The one that began
        // yesterday at the start time lasts until +60 minutes today, so now is inside it.
        assertTrue(began > now && began <= now + 15 * minute)
    }

    @Test
    fun serviceGoesOnInAWindowOverMidnightThatBeganYesterday() {
        val night = companion("Night", start = at(120), end = at(60), interval = 5, message = "Only {sm} left.")
        CompanionStorage.saveCompanions(context, listOf(night))
        val intent = Intent(context, TimeCompanionService::class.java)
            .putExtra(TimeCompanionService.EXTRA_COMPANION_ID, night.id)
        Robolectric.buildService(TimeCompanionService::class.java, intent).create().startCommand(0, 1)
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(tts().lastSpokenText, tts().lastSpokenText.matches(Regex(".* Only (59|60) minutes left\\.")))

        // Moving the looper clock on five minutes lets the service's next 5-minute announcement
        // run, making two spoken lines.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(2, tts().spokenTextList.size)
    }
}
