/*
 * Validates a companion form's inputs and reports through exactly one callback: the first failing
 * check's message, or a built TimeCompanion. The checks run in a fixed order, so a blank title is
 * reported before any day or interval problem.
 */
package com.lannonex.samaymitra.utils

import com.lannonex.samaymitra.model.TimeCompanion

fun createValidatedCompanion(
    title: String,
    message: String,
    startHour: Int,
    startMinute: Int,
    endHour: Int,
    endMinute: Int,
    customSelected: Boolean,
    customIntervalText: String,
    selectedInterval: Int,
    selectedDays: Set<String>,
    announceImmediately: Boolean,
    onError: (String) -> Unit,
    onSuccess: (TimeCompanion) -> Unit
) {
    // A custom interval comes from free text; non-numeric text becomes null and is rejected by the
    // interval check.
    val interval = if (customSelected) {
        customIntervalText.toIntOrNull()
    } else {
        selectedInterval
    }

    when {
        title.isBlank() -> {
            onError("Please enter a companion title.")
            return
        }

        message.isBlank() -> {
            onError("Please enter what this Time Companion should help you do.")
            return
        }

        selectedDays.isEmpty() -> {
            onError("Please select at least one day.")
            return
        }

        interval == null || interval !in 1..180 -> {
            onError("Interval must be between 1 and 180 minutes.")
            return
        }

        // Only an exact match is rejected, so an end time earlier than the start time is still
        // accepted.
        startHour == endHour && startMinute == endMinute -> {
            onError("Start and end time cannot be the same.")
            return
        }
    }

    onSuccess(
        TimeCompanion(
            title = title.trim(),
            message = message.trim(),
            startHour = startHour,
            startMinute = startMinute,
            endHour = endHour,
            endMinute = endMinute,
            intervalMinutes = interval,
            repeatDays = selectedDays,
            announceImmediately = announceImmediately
        )
    )
}
