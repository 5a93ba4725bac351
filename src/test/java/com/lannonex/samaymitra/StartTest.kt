/*
 * Checks the launch path: the splash stays up while the clock is held, and Home follows it. Stored
 * active companions get their alarms scheduled again.
 */
package com.lannonex.samaymitra

import android.app.AlarmManager
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Job 1: the start. Also the README's start command: it opens the app and reaches Home. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun splashThenHomeAndStoredCompanionsRescheduled() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        CompanionStorage.saveCompanions(context, listOf(companion("Walk"), companion("Rest", active = false)))
        // The held clock keeps the splash visible, and advancing 2_100 ms moves past its 2 s.
        compose.mainClock.autoAdvance = false
        launch()

        compose.onNodeWithText("Samay Mitra").assertExists()
        compose.onNodeWithText("Your spoken time companion").assertExists()
        compose.mainClock.advanceTimeBy(2_100)
        compose.onNodeWithText("Namaste, Friend").assertExists()

        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Rest is inactive, so only Walk's alarm exists. It is identified by the companionId extra
        // on its PendingIntent, with -1 read back if the extra is absent.
        assertEquals(1, alarms.size)
        assertEquals(companion("Walk").id, shadowOf(alarms[0].operation).savedIntent.getLongExtra("companionId", -1))
    }
}
