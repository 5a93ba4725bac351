/*
 * Holds the companion add/edit form's fixed labels and placeholders as lambdas in one object, so
 * each is built once and the same instance is passed on every recomposition.
 */
package com.lannonex.samaymitra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static composable lambdas shared by AddOrEditCompanionScreen.
internal object ComposableSingletonsAddOrEditCompanionScreen {
    val TitlePlaceholder: @Composable () -> Unit = {
        Text("Example: School Bus")
    }
    val MessageLabel: @Composable () -> Unit = {
        Text("What should I help you do?")
    }
    val MessagePlaceholder: @Composable () -> Unit = {
        Text("Example: Catch the school bus")
    }
    /**
     * The RowScope receiver lets these fill content slots that run inside a Row; the other lambdas
     * take no receiver.
     */
    val BackLabel: @Composable RowScope.() -> Unit = { Text("← Back") }
    val TitleLabel: @Composable () -> Unit = { Text("Companion Title") }
    val CustomLabel: @Composable () -> Unit = { Text("Custom") }
    val CustomIntervalLabel: @Composable () -> Unit = {
        Text("Custom interval in minutes")
    }
    val DailyLabel: @Composable RowScope.() -> Unit = { Text("Daily") }
    val WeekdaysLabel: @Composable RowScope.() -> Unit = { Text("Weekdays") }
    val WeekendsLabel: @Composable RowScope.() -> Unit = { Text("Weekends") }
    /**
     * Only this label sets its own padding and font size; the rest take the surrounding text
     * style.
     */
    val PreviewLabel: @Composable RowScope.() -> Unit = {
        Text(
            "🔊 Hear Announcement Preview",
            Modifier.padding(vertical = 7.dp),
            fontSize = 16.sp
        )
    }
}
