/*
 * Enumerates the five screens the app can show.
 */
package com.lannonex.samaymitra.model

enum class AppScreen {
    SPLASH,
    HOME,
    SPEAKING_COMPANION,
    ADD_OR_EDIT_COMPANION,
    SETTINGS
}
