/*
 * Round-trips companions and the user name through CompanionStorage without opening any screen. It
 * also checks that unreadable stored text reads back as an empty list.
 */
package com.lannonex.samaymitra

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 13: what was stored is read back after a restart; unreadable data gives an empty list. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Test
    fun companionsAndNameAreReadBack() {
        val stored = listOf(
            companion("Walk"),
            companion("Read", start = 21 to 5, end = 22 to 35, interval = 7, days = setOf("Sat"), immediately = false, active = false)
        )
        // Before anything is saved, the name reads as Friend. A padded name is read back trimmed.
        assertEquals("Friend", CompanionStorage.loadUserName(context))
        CompanionStorage.saveCompanions(context, stored)
        CompanionStorage.saveUserName(context, " Asha ")

        assertEquals(stored, CompanionStorage.loadCompanions(context))
        assertEquals("Asha", CompanionStorage.loadUserName(context))
    }

    @Test
    fun unreadableDataGivesAnEmptyList() {
        val prefs = context.getSharedPreferences("samay_mitra_preferences", 0)
        // These lines write straight to the preferences key. An entry missing most fields, and
        // text that is not JSON, each read back as an empty list.
        prefs.edit().putString("companions", "[{\"title\":\"Walk\"}]").commit()
        assertTrue(CompanionStorage.loadCompanions(context).isEmpty())
        prefs.edit().putString("companions", "not json").commit()
        assertTrue(CompanionStorage.loadCompanions(context).isEmpty())
    }
}
