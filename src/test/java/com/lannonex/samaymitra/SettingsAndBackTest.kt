/*
 * Covers Settings, the exact-alarm prompt on Home, and back-press handling. Each test sets the
 * shadow exact-alarm permission on or off before launching, because Home's prompt depends on it.
 * Back presses go through the activity's OnBackPressedDispatcher. Each press is followed by a wait
 * for Compose to settle before the next assertion.
 */
package com.lannonex.samaymitra

import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** Jobs 9, 10 and 11: Settings, the exact-alarm prompt, back and exit. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndBackTest : AppTest() {
    /**
     * Waiting for idle lets the screen change recompose before the caller asserts on it.
     */
    private fun ActivityScenario<MainActivity>.back() {
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun savedNameIsGreetedAndSpoken() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // English is registered and the init callback is fired by hand with SUCCESS. The speech
        // engine is then initialised before Test Voice is pressed.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        openHome()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)

        compose.onNodeWithText("⚙").performClick()
        compose.onNodeWithText("Your name").performTextClearance()
        compose.onNodeWithText("Your name").performTextInput("Ravi")
        compose.onNodeWithText("Save Name").performClick()
        compose.onNodeWithText("Test Voice").performClick()
        // The spoken text must include the name just saved, not the default one.
        assertTrue(shadowOf(tts).lastSpokenText.contains("Ravi"))

        // With the permission already granted, this button only shows a toast. The next two
        // buttons are also checked only by their toasts.
        compose.onNodeWithText("Allow Exact Alarms").performClick()
        assertEquals("Alarms & Reminders permission is already allowed.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Battery Guide").performClick()
        assertEquals("Battery Guide will be added before launch.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Share App").performClick()
        assertEquals("Share feature coming before launch.", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("← Back").performClick()
        compose.onNodeWithText("Namaste, Ravi").assertExists()
    }

    @Test
    fun homeAsksForExactAlarmsAndAllowOpensTheSystemPage() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // The permission was switched off just before launch, so Home must show the prompt.
        val scenario = openHome()
        compose.onNodeWithText("Enable exact alarms").assertExists()
        compose.onNodeWithText("Allow").performClick()

        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivity
            // Allow must open the system exact-alarm page for this app's own package, given as a
            // package: URI.
            assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.action)
            assertEquals("package:com.lannonex.samaymitra", started.dataString)
        }
        compose.onNodeWithText("Enable exact alarms").assertDoesNotExist()
    }

    @Test
    fun backFollowsTheScreensAndExitAsksOnHome() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Holding the clock keeps the splash on screen, so the first back press lands during it.
        compose.mainClock.autoAdvance = false
        val scenario = launch()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // A back press during the splash must not finish the activity. It also must not leave the
        // exit dialog showing once the splash is over.
        scenario.onActivity { assertFalse(it.isFinishing) }
        compose.mainClock.advanceTimeBy(2_100)
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText("Exit Time Companion?").assertDoesNotExist()

        compose.tapOnHome("+")
        // Back from an editor opened with + lands on the list screen with ← Home. The next back
        // returns to Home.
        scenario.back()
        compose.onNodeWithText("← Home").assertExists()
        scenario.back()
        compose.onNodeWithText("⚙").performClick()
        scenario.back()

        // Only a back press on Home asks before exiting. Cancel keeps the activity running, and
        // Exit finishes it.
        scenario.back()
        compose.onNodeWithText("Exit Time Companion?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        scenario.onActivity { assertFalse(it.isFinishing) }
        scenario.back()
        compose.onNodeWithText("Exit").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
