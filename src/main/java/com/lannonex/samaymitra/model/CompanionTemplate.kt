/*
 * Defines preset companion kinds and a fixed list of them, each giving an activity phrase, an
 * emoji and default timings in minutes.
 */
package com.lannonex.samaymitra.model

data class CompanionTemplate(
    val title: String,
    val activity: String,
    val emoji: String,
    val defaultIntervalMinutes: Int,
    val defaultDurationMinutes: Int
)

/**
 * Eight presets, each giving its interval before its duration; Drink Water has a 60-minute
 * interval across 480 minutes.
 */
val companionTemplates = listOf(
    CompanionTemplate("School", "catch the school bus", "🚌", 5, 30),
    CompanionTemplate("Workout", "begin your workout", "🏃", 10, 60),
    CompanionTemplate("Prayer", "begin your prayer", "🙏", 15, 30),
    CompanionTemplate("Study", "continue your study session", "📚", 15, 60),
    CompanionTemplate("Drink Water", "drink a glass of water", "💧", 60, 480),
    CompanionTemplate("Office", "leave for the office", "💼", 10, 30),
    CompanionTemplate("Family Time", "spend meaningful time with your family", "❤️", 30, 60),
    CompanionTemplate("Focus", "stay focused on your priority", "🎯", 15, 60)
)
