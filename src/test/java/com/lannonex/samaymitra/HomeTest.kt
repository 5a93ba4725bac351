/*
 * Checks Home's greeting, its list filtered to today's repeat day, and that each entry point opens
 * its screen and can return.
 */
package com.lannonex.samaymitra

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager

/** Job 2: Home. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    @Before
    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    @Test
    fun greetsListsTodaysCompanionsAndOpensEachPart() {
        CompanionStorage.saveUserName(context, "Asha")
        // The second companion repeats on every day except today, so only Walk should show on
        // Home.
        openHome(companion("Walk"), companion("Not today", days = allDays - dayKey()))

        compose.onNodeWithText("Namaste, Asha").assertExists()
        compose.onNodeWithText("Walk").assertExists()
        compose.onNodeWithText("Not today").assertDoesNotExist()

        compose.onNodeWithText("⚙").performClick()
        compose.onNodeWithText("Settings").assertExists()
        compose.onNodeWithText("← Back").performClick()
        compose.tapOnHome("ENTER SPEAKING COMPANION")
        compose.onNodeWithText("← Home").assertExists().performClick()

        compose.tapOnHome("More Voices")
        // More Voices opens a notice, and Got It dismisses it.
        compose.onNodeWithText("Got It").performClick()
        compose.onNodeWithText("Got It").assertDoesNotExist()
        // Only the tap itself is checked: the version line must scroll into view and accept a
        // click.
        compose.tapOnHome("VERSION 1.0 • FOUNDATION")
    }
}
