/*
 * Returns the first active companion that starts at the same hour and minute as a new one and
 * shares at least one repeat day with it, or null when nothing clashes.
 */
package com.lannonex.samaymitra.utils

import com.lannonex.samaymitra.model.TimeCompanion

fun findStartTimeConflict(
    newCompanion: TimeCompanion,
    existingCompanions: List<TimeCompanion>,
    editingCompanionId: Long? = null
): TimeCompanion? {
    return existingCompanions.firstOrNull { existing ->
        val isDifferentCompanion = editingCompanionId == null ||
                existing.id != editingCompanionId

        val sameStartTime = existing.startHour == newCompanion.startHour &&
                existing.startMinute == newCompanion.startMinute

        val hasSharedDay = existing.repeatDays
            .intersect(newCompanion.repeatDays)
            .isNotEmpty()

        isDifferentCompanion &&
                existing.isActive &&
                sameStartTime &&
                hasSharedDay
    }
}
