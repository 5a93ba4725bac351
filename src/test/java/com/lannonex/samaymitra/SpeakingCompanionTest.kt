/*
 * Tests the Speaking Companion screen reached from Home. It lists every stored companion whatever
 * the day, and its empty card has a working +. Companions pause and resume through a switch, and
 * delete only after confirmation. Each test checks stored state through CompanionStorage and
 * alarms through the shadow AlarmManager.
 */
package com.lannonex.samaymitra

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast
import com.lannonex.samaymitra.model.TimeCompanion

/** Jobs 3, 6 and 7: the Speaking Companion screen, pause and resume, delete. */
@RunWith(RobolectricTestRunner::class)
class SpeakingCompanionTest : AppTest() {
    @Before
    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    private fun openSpeaking(vararg stored: TimeCompanion) {
        openHome(*stored)
        compose.tapOnHome("ENTER SPEAKING COMPANION")
    }

    @Test
    fun listsEveryCompanionAndGoesBackHome() {
        // Unlike Home, this screen also shows the companion that does not repeat today.
        openSpeaking(companion("Walk"), companion("Not today", days = allDays - dayKey()))
        compose.onNodeWithText("Walk").assertExists()
        compose.onNodeWithText("Not today").assertExists()
        compose.onNodeWithText("← Home").performClick()
        compose.onNodeWithText("ENTER SPEAKING COMPANION").assertExists()
    }

    @Test
    fun showsTheEmptyCardAndAddOpensTheEditor() {
        openSpeaking()
        compose.onNodeWithText("No Time Companion yet. Tap + to add one.").assertExists()
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("Companion Title").assertExists()
    }

    @Test
    fun switchPausesAndResumes() {
        openSpeaking(companion("Walk"))
        assertEquals(1, scheduledAlarms.size)

        // With one companion there is one toggleable node, its switch. Pausing stores isActive as
        // false and cancels the alarm, and resuming restores both.
        compose.onNode(isToggleable()).performClick()
        assertFalse(CompanionStorage.loadCompanions(context).single().isActive)
        assertTrue(scheduledAlarms.isEmpty())

        compose.onNode(isToggleable()).performClick()
        assertTrue(CompanionStorage.loadCompanions(context).single().isActive)
        assertEquals(1, scheduledAlarms.size)
    }

    @Test
    fun deleteAsksFirst() {
        openSpeaking(companion("Walk"))
        // The card and the dialog both show Delete, so the dialog's buttons are matched by having
        // a dialog ancestor.
        val inDialog = hasAnyAncestor(isDialog())

        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete Speaking Companion?").assertExists()
        compose.onNode(hasText("Cancel") and inDialog).performClick()
        // Cancel leaves the companion stored.
        assertEquals(1, CompanionStorage.loadCompanions(context).size)

        compose.onNodeWithText("Delete").performClick()
        compose.onNode(hasText("Delete") and inDialog).performClick()
        assertTrue(CompanionStorage.loadCompanions(context).isEmpty())
        // Confirming removes the companion and its alarm, and the empty card appears again.
        assertTrue(scheduledAlarms.isEmpty())
        assertEquals("Time Companion deleted.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("No Time Companion yet. Tap + to add one.").assertExists()
    }
}
