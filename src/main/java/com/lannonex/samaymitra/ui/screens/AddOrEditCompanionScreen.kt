/*
 * Collects the fields of one companion in a form, for adding when there is no initial companion
 * and for editing otherwise. Every field lives in remembered state, seeded from initialCompanion
 * or from defaults: 09:00 to 10:00, every 15 minutes, all seven days, with announce immediately
 * on. Template buttons, time pickers, interval chips, day chips and the day presets all write into
 * that state. Preview builds a TimeCompanion straight from it for onTestNow. Save passes it
 * through createValidatedCompanion, which either shows an error toast or hands back a companion
 * that goes to onSaveClick.
 */
package com.lannonex.samaymitra.ui.screens

import android.app.TimePickerDialog
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lannonex.samaymitra.model.TimeCompanion
import com.lannonex.samaymitra.model.companionTemplates
import com.lannonex.samaymitra.utils.createValidatedCompanion
import com.lannonex.samaymitra.utils.formatTime

/** The keys AlarmScheduler reads from repeatDays, Monday first. */
private val dayKeys = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/** The intervals the presets use. */
private val presetIntervals = listOf(5, 10, 15, 30, 60)

@Composable
fun AddOrEditCompanionScreen(
    initialCompanion: TimeCompanion?,
    onBackClick: () -> Unit,
    onSaveClick: (TimeCompanion) -> Unit,
    onTestNow: (TimeCompanion) -> Unit
) {
    // The context is needed outside composition, by the time picker and by the error toast.
    val context = LocalContext.current
    // The back button, field labels, placeholders and day-preset buttons take their slot content
    // from this object.
    val singletons = ComposableSingletonsAddOrEditCompanionScreen
    // None of these remember calls has a key, so the fields are seeded only on first composition.
    // A different initialCompanion passed later does not reset them.
    var title by remember { mutableStateOf(initialCompanion?.title ?: "") }
    var message by remember { mutableStateOf(initialCompanion?.message ?: "") }
    var startHour by remember { mutableIntStateOf(initialCompanion?.startHour ?: 9) }
    var startMinute by remember { mutableIntStateOf(initialCompanion?.startMinute ?: 0) }
    var endHour by remember { mutableIntStateOf(initialCompanion?.endHour ?: 10) }
    var endMinute by remember { mutableIntStateOf(initialCompanion?.endMinute ?: 0) }
    val initialInterval = initialCompanion?.intervalMinutes ?: 15
    // The interval is tracked by three values. customSelected starts true only when the initial
    // interval is not a preset: 20 turns it on, while 15 leaves it off.
    val customSelected = remember { mutableStateOf(initialInterval !in presetIntervals) }
    val selectedInterval = remember { mutableIntStateOf(initialInterval) }
    // The custom field is prefilled with the same number, so an edited companion with interval 20
    // opens with "20" in it.
    var customIntervalText by remember { mutableStateOf(initialInterval.toString()) }
    var selectedDays by remember { mutableStateOf(initialCompanion?.repeatDays ?: dayKeys.toSet()) }
    var announceImmediately by remember {
        mutableStateOf(initialCompanion?.announceImmediately ?: true)
    }
    // The chip content is built once and given the state holders themselves rather than their
    // values, so the preset chips work on the same state this screen reads and passes on.
    val intervalChip = remember { IntervalChipContent(presetIntervals, customSelected, selectedInterval) }

    // The last argument turns off 24-hour mode, so the picker shows a 12-hour clock. The listener
    // still gets an hour from 0 to 23, and onPicked writes hour and minute together.
    fun pickTime(hour: Int, minute: Int, onPicked: (Int, Int) -> Unit) {
        TimePickerDialog(context, { _, h, m -> onPicked(h, m) }, hour, minute, false).show()
    }

    Column(
        Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Back only calls onBackClick; nothing is saved or validated on the way.
        TextButton(onClick = onBackClick, content = singletons.BackLabel)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(companionTemplates.size) { index ->
                val template = companionTemplates[index]
                // A template fills title, message and interval, then moves only the end time: it
                // adds the template's duration to the current start and wraps at 24 hours.
                // Starting at 23:30 with 90 minutes gives 1410 + 90 = 1500, and 1500 % 1440 = 60,
                // so the end becomes 01:00. IntervalChipClick is built and invoked at once.
                OutlinedButton(onClick = {
                    title = template.title
                    message = "It is time to ${template.activity}."
                    IntervalChipClick(template.defaultIntervalMinutes, customSelected, selectedInterval)()
                    val end = (startHour * 60 + startMinute + template.defaultDurationMinutes) % (24 * 60)
                    endHour = end / 60
                    endMinute = end % 60
                }) { Text("${template.emoji} ${template.title}") }
            }
        }
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            modifier = Modifier.fillMaxWidth(),
            label = singletons.TitleLabel,
            placeholder = singletons.TitlePlaceholder
        )
        OutlinedTextField(
            value = message,
            onValueChange = { message = it },
            modifier = Modifier.fillMaxWidth(),
            label = singletons.MessageLabel,
            placeholder = singletons.MessagePlaceholder
        )
        // Nothing here keeps the end after the start; both pairs are passed on exactly as picked.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = {
                pickTime(startHour, startMinute) { h, m -> startHour = h; startMinute = m }
            }) { Text("Start ${formatTime(startHour, startMinute)}") }
            OutlinedButton(onClick = {
                pickTime(endHour, endMinute) { h, m -> endHour = h; endMinute = m }
            }) { Text("End ${formatTime(endHour, endMinute)}") }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each preset chip is drawn by intervalChip, which is called with the item scope and
            // the preset's position.
            items(presetIntervals.size) { index -> intervalChip(this, index) }
            item {
                // The custom chip only sets customSelected. selectedInterval keeps its last value,
                // and on Save the typed text goes to createValidatedCompanion along with the flag.
                FilterChip(
                    selected = customSelected.value,
                    onClick = { customSelected.value = true },
                    label = singletons.CustomLabel
                )
            }
        }
        if (customSelected.value) {
            // This field is shown only while custom is selected. The text is kept raw, not parsed,
            // and may hold anything until Save.
            OutlinedTextField(
                value = customIntervalText,
                onValueChange = { customIntervalText = it },
                label = singletons.CustomIntervalLabel
            )
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            items(dayKeys.size) { index ->
                val day = dayKeys[index]
                // A tap adds or removes the day, so the set can end up empty; nothing here stops
                // that.
                FilterChip(
                    selected = day in selectedDays,
                    onClick = {
                        selectedDays = if (day in selectedDays) selectedDays - day else selectedDays + day
                    },
                    label = { Text(day) }
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These presets depend on dayKeys starting on Monday: take(5) gives Mon to Fri, and
            // drop(5) gives Sat and Sun.
            OutlinedButton(onClick = { selectedDays = dayKeys.toSet() }, content = singletons.DailyLabel)
            OutlinedButton(onClick = { selectedDays = dayKeys.take(5).toSet() }, content = singletons.WeekdaysLabel)
            OutlinedButton(onClick = { selectedDays = dayKeys.drop(5).toSet() }, content = singletons.WeekendsLabel)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Announce immediately", Modifier.weight(1f))
            Switch(checked = announceImmediately, onCheckedChange = { announceImmediately = it })
        }
        // Preview skips validation. It uses selectedInterval rather than the custom text and sets
        // no id or isActive, so it voices the form as an unfinished draft.
        OutlinedButton(
            onClick = {
                onTestNow(
                    TimeCompanion(
                        title = title,
                        message = message,
                        startHour = startHour,
                        startMinute = startMinute,
                        endHour = endHour,
                        endMinute = endMinute,
                        intervalMinutes = selectedInterval.intValue,
                        repeatDays = selectedDays,
                        announceImmediately = announceImmediately
                    )
                )
            },
            modifier = Modifier.fillMaxWidth(),
            content = singletons.PreviewLabel
        )
        // All three interval values go in together with the rest of the form. On error only the
        // short toast appears; onSaveClick is reached only through onSuccess.
        Button(
            onClick = {
                createValidatedCompanion(
                    title = title,
                    message = message,
                    startHour = startHour,
                    startMinute = startMinute,
                    endHour = endHour,
                    endMinute = endMinute,
                    customSelected = customSelected.value,
                    customIntervalText = customIntervalText,
                    selectedInterval = selectedInterval.intValue,
                    selectedDays = selectedDays,
                    announceImmediately = announceImmediately,
                    onError = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
                    onSuccess = { companion ->
                        // An edit keeps its id, so its alarm is replaced, and its on/off state.
                        onSaveClick(
                            initialCompanion?.let {
                                // A new companion is passed on unchanged. For an edit, every field
                                // except these two comes from the form.
                                companion.copy(id = it.id, isActive = it.isActive)
                            } ?: companion
                        )
                    }
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Save") }
    }
}
