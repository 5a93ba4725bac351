package com.lannonex.samaymitra

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lannonex.samaymitra.model.TimeCompanion
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

val context: Context get() = ApplicationProvider.getApplicationContext()

val allDays = setOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

fun companion(
    title: String,
    id: Long = title.hashCode().toLong(),
    start: Pair<Int, Int> = 9 to 0,
    end: Pair<Int, Int> = 10 to 0,
    interval: Int = 15,
    days: Set<String> = allDays,
    immediately: Boolean = true,
    active: Boolean = true,
    message: String = "$title message"
) = TimeCompanion(
    id, title, message, start.first, start.second, end.first, end.second, interval, days,
    immediately, active
)

/** Opens MainActivity as a user would, and closes it after each test. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Stores what a user saved before, then opens the app and waits past the 2 s splash. */
    fun openHome(vararg stored: TimeCompanion): ActivityScenario<MainActivity> {
        CompanionStorage.saveCompanions(context, stored.toList())
        return launch().also { compose.mainClock.advanceTimeBy(2_100) }
    }

    @After
    fun closeApp() {
        scenario?.close()
    }
}

/**
 * Moves this JVM's clock zone so that local time is now close to noon: the app reads the wall
 * clock, and tests of time windows stay clear of midnight whenever they run.
 */
fun useNoonTimeZone() {
    val minutesOfDay = (System.currentTimeMillis() / 60_000) % (24 * 60)
    val offset = ((12 * 60 - minutesOfDay) % (24 * 60) + 24 * 60) % (24 * 60)
    val signed = if (offset > 12 * 60) offset - 24 * 60 else offset
    val sign = if (signed < 0) "-" else "+"
    TimeZone.setDefault(
        TimeZone.getTimeZone("GMT$sign%02d:%02d".format(Math.abs(signed) / 60, Math.abs(signed) % 60))
    )
}

val scheduledAlarms: List<ShadowAlarmManager.ScheduledAlarm>
    get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

/** The repeat-day key ("Mon" to "Sun") of the day that is [daysAhead] days from today. */
fun dayKey(daysAhead: Int = 0): String =
    SimpleDateFormat("EEE", Locale.ENGLISH).format(Date(System.currentTimeMillis() + daysAhead * 86_400_000L))

/** Scrolls Home's list to the node with [text] and taps it. */
fun ComposeTestRule.tapOnHome(text: String) {
    onNode(hasScrollAction()).performScrollToNode(hasText(text))
    onNodeWithText(text).performClick()
}
