/*
 * Drives the editor through the real UI and also calls its two validation helpers directly. The UI
 * tests open Home through openHome and tap + to reach the editor. They then check the stored
 * companions, the alarms on the shadow AlarmManager and the latest toast. The last two tests call
 * createValidatedCompanion and findStartTimeConflict without any screen. Together they cover the
 * order in which validation errors are reported and each condition that a start-time conflict
 * needs.
 */
package com.lannonex.samaymitra

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import com.lannonex.samaymitra.model.TimeCompanion
import com.lannonex.samaymitra.utils.createValidatedCompanion
import com.lannonex.samaymitra.utils.findStartTimeConflict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

/** Jobs 4 and 5: adding and editing, and the rules that Save rests on. */
@RunWith(RobolectricTestRunner::class)
class EditorTest : AppTest() {
    /**
     * Runs before each test, so exact-alarm permission is granted whenever the tests below count
     * scheduled alarms.
     */
    @Before
    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    /**
     * An empty title skips typing, which leaves the field blank for the refusal test. Save is
     * scrolled into view before it is clicked.
     */
    private fun fillAndSave(title: String, message: String) {
        if (title.isNotEmpty()) compose.onNodeWithText("Companion Title").performTextInput(title)
        compose.onNodeWithText("What should I help you do?").performTextInput(message)
        compose.onNodeWithText("Save").performScrollTo().performClick()
    }

    @Test
    fun addStoresSchedulesAndOpensTheList() {
        openHome()
        compose.tapOnHome("+")
        fillAndSave("Water", "Drink a glass of water")

        // single() fails the test unless exactly one companion was stored.
        val stored = CompanionStorage.loadCompanions(context).single()
        assertEquals("Water" to "Drink a glass of water", stored.title to stored.message)
        // One stored active companion gives exactly one scheduled alarm.
        assertEquals(1, scheduledAlarms.size)
        assertEquals("Time Companion saved successfully.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("← Home").assertExists()
    }

    @Test
    fun presetDaysAndCustomIntervalFillTheCompanion() {
        openHome()
        compose.tapOnHome("+")
        // The Workout preset supplies the title, the message and the 10:00 end that are asserted
        // below.
        compose.onNodeWithText("🏃 Workout").performClick()
        compose.onNodeWithText("Weekends").performScrollTo().performClick()
        // The interval choices sit in their own scrollable row. That row is found as the
        // scrollable node holding "15 min", then scrolled until Custom is reachable.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("15 min")))
            .performScrollToNode(hasText("Custom"))
        compose.onNodeWithText("Custom").performClick()
        // The field text is replaced rather than appended to, so the interval ends up exactly 20.
        compose.onNodeWithText("Custom interval in minutes").performTextReplacement("20")
        compose.onNodeWithText("Save").performScrollTo().performClick()

        val stored = CompanionStorage.loadCompanions(context).single()
        assertEquals(
            listOf("Workout", "It is time to begin your workout.", 10 to 0, 20, setOf("Sat", "Sun")),
            listOf(stored.title, stored.message, stored.endHour to stored.endMinute, stored.intervalMinutes, stored.repeatDays)
        )
    }

    @Test
    fun emptyTitleIsRefused() {
        openHome()
        compose.tapOnHome("+")
        fillAndSave("", "Drink a glass of water")

        assertEquals("Please enter a companion title.", ShadowToast.getTextOfLatestToast())
        assertTrue(CompanionStorage.loadCompanions(context).isEmpty())
    }

    @Test
    fun sameStartOnASharedDayIsRefusedAndTheEditorStays() {
        // Walk starts at 9:00 on every day. The expected refusal therefore relies on the editor's
        // default start also being 9:00.
        openHome(companion("Walk", start = 9 to 0))
        compose.tapOnHome("+")
        fillAndSave("Water", "Drink a glass of water")

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A Time Companion named \"Walk\" already starts at"))
        // After the refusal the editor is still open and no second companion is stored.
        compose.onNodeWithText("Companion Title").assertExists()
        assertEquals(1, CompanionStorage.loadCompanions(context).size)
    }

    @Test
    fun editReplacesTheEntryInPlace() {
        val first = companion("Walk", start = 7 to 0)
        val second = companion("Read", start = 8 to 0)
        openHome(first, second)
        compose.tapOnHome("ENTER SPEAKING COMPANION")
        // The first Edit button belongs to Walk, the first stored entry.
        compose.onAllNodesWithText("Edit")[0].performClick()
        compose.onNodeWithText("Companion Title").performTextClearance()
        compose.onNodeWithText("Companion Title").performTextInput("Morning walk")
        compose.onNodeWithText("Save").performScrollTo().performClick()

        // The edited entry keeps its id, times and list position, and only its title changes. Read
        // stays as it was.
        assertEquals(
            listOf(first.copy(title = "Morning walk"), second),
            CompanionStorage.loadCompanions(context)
        )
    }

    @Test
    fun validationReportsTheFirstBrokenRule() {
        // Every argument has a valid default, so each call breaks exactly one rule. Whichever
        // callback fires leaves its value in result: a String on error, or a TimeCompanion on
        // success.
        fun validate(
            title: String = "Walk", message: String = "Go", days: Set<String> = allDays,
            custom: Boolean = false, customText: String = "", end: Pair<Int, Int> = 10 to 0
        ): Any? {
            var result: Any? = null
            createValidatedCompanion(
                title, message, 9, 0, end.first, end.second, custom, customText, 15, days, false,
                onError = { result = it }, onSuccess = { result = it }
            )
            return result
        }
        // A blank title and a blank message together report the title error. So the title is
        // checked first, and whitespace alone counts as empty.
        assertEquals("Please enter a companion title.", validate(title = " ", message = ""))
        assertEquals("Please enter what this Time Companion should help you do.", validate(message = " "))
        assertEquals("Please select at least one day.", validate(days = emptySet()))
        // A non-number and a value above 180 both get the same range message.
        assertEquals("Interval must be between 1 and 180 minutes.", validate(custom = true, customText = "ten"))
        assertEquals("Interval must be between 1 and 180 minutes.", validate(custom = true, customText = "181"))
        // An end of 9:00 equals the fixed start of 9:00.
        assertEquals("Start and end time cannot be the same.", validate(end = 9 to 0))

        // The padding is trimmed from the title, and the custom text "20" becomes the interval.
        val made = validate(title = " Walk ", custom = true, customText = "20") as TimeCompanion
        assertEquals("Walk" to 20, made.title to made.intervalMinutes)
        // An end of 8:00, before the 9:00 start, is not refused. With custom off, the passed
        // interval of 15 is kept.
        assertEquals(15, (validate(end = 8 to 0) as TimeCompanion).intervalMinutes)
    }

    @Test
    fun conflictNeedsAnotherActiveCompanionAtTheSameStartOnASharedDay() {
        // walk and new share 9:00 and Tuesday. Their ids differ because new passes id 1, while
        // walk uses the hash of its title.
        val walk = companion("Walk", start = 9 to 0, days = setOf("Mon", "Tue"))
        val new = companion("New", id = 1, start = 9 to 0, days = setOf("Tue"))
        assertSame(walk, findStartTimeConflict(new, listOf(walk)))
        // Each of the next four calls removes one condition and gets null. The conditions removed
        // are: being the companion under edit, being active, having the same start minute, and
        // sharing a day.
        assertNull(findStartTimeConflict(new, listOf(walk), editingCompanionId = walk.id))
        assertNull(findStartTimeConflict(new, listOf(walk.copy(isActive = false))))
        assertNull(findStartTimeConflict(new, listOf(walk.copy(startMinute = 1))))
        assertNull(findStartTimeConflict(new, listOf(walk.copy(repeatDays = setOf("Wed")))))
    }
}
