/*
 * Builds the home dashboard as one scrolling list: a greeting with a settings button, the
 * companions that repeat today, add and speaking-companion buttons, the upcoming phases and a
 * footer. Today's cards carry each companion's position in the full list, so the same edit, toggle
 * and delete callbacks work here and on the full list screen. Tapping a phase card stores that
 * phase, and a dialog shows it until it is dismissed.
 */
package com.lannonex.samaymitra.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannonex.samaymitra.AlarmScheduler
import com.lannonex.samaymitra.R
import com.lannonex.samaymitra.model.TimeCompanion
import com.lannonex.samaymitra.ui.components.CompanionCard
import java.util.Calendar

/** Phases shown under "Coming Next": a title and the sentence its dialog shows. */
private val comingPhases = listOf(
    "Smart Routines" to "Ready-made daily routines that you can switch on with one tap.",
    "More Voices" to "Choose the voice and language your companion speaks in.",
    "Progress Insights" to "See how many announcements helped you stay on time each week."
)

@Composable
fun HomeScreen(
    userName: String,
    companions: List<TimeCompanion>,
    onAddClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onEdit: (Int) -> Unit,
    onToggle: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onTestNow: (TimeCompanion) -> Unit,
    onStartSpeaking: () -> Unit
) {
    val singletons = ComposableSingletonsHomeScreen
    var openPhase by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Today's day is read from the clock on each composition and is not observed, so the list
    // moves to a new day only when something recomposes the screen.
    val today = AlarmScheduler.calendarDayToKey(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
    // withIndex comes before filter so the original positions survive. With [A on Mon, B on Tue]
    // on a Tuesday, todays is [(1, B)] and B's card reports index 1.
    val todays = companions.withIndex().filter { today in it.value.repeatDays }

    LazyColumn(Modifier.padding(16.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.greeting, userName),
                    Modifier.weight(1f),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                TextButton(onClick = onSettingsClick, content = singletons.SettingsLabel)
            }
            Text(stringResource(R.string.dashboard), fontSize = 20.sp)
            Text(stringResource(R.string.today_companions), fontWeight = FontWeight.Bold)
        }
        // This message appears when nothing repeats today, even if companions exist for other
        // days.
        if (todays.isEmpty()) {
            item { Text(stringResource(R.string.no_companion), Modifier.padding(vertical = 8.dp)) }
        }
        items(todays) { (index, companion) ->
            CompanionCard(companion, index, onEdit, onToggle, onDelete, onTestNow)
        }
        item {
            // The add button sits inside a list item, so it scrolls with the list rather than
            // floating over it.
            FloatingActionButton(onClick = onAddClick, content = PlusLabel)
            Button(
                onClick = onStartSpeaking,
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                content = singletons.EnterSpeakingCompanionLabel
            )
        }
        item(content = singletons.ComingNextItem)
        // Each phase is a title and sentence pair. Tapping its card makes it openPhase, and the
        // same pair fills the dialog.
        items(comingPhases) { phase ->
            Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { openPhase = phase }) {
                Column(Modifier.padding(16.dp)) {
                    Text(phase.first, fontWeight = FontWeight.Bold)
                    Text(phase.second)
                }
            }
        }
        item(content = singletons.FooterItem)
    }

    // Only one phase can be open at a time. Dismissing and Got It both clear it to null, which
    // removes the dialog.
    openPhase?.let { phase ->
        AlertDialog(
            onDismissRequest = { openPhase = null },
            confirmButton = {
                TextButton(onClick = { openPhase = null }, content = singletons.GotItLabel)
            },
            title = { Text(phase.first) },
            text = { Text(phase.second) }
        )
    }
}
