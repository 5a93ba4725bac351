/*
 * Draws companions as cards for the list screens. EmptyCompanionCard is a plain placeholder, and
 * CompanionCard lays out one companion's title, on/off switch, message, time window, interval and
 * repeat days, with Edit, Test and Delete buttons. Edit, toggle and delete report the index passed
 * in and work nothing out here, while Test hands over the companion itself. Deleting takes two
 * steps: the Delete button only raises a remembered flag, and onDelete runs only from the confirm
 * button of the dialog that flag shows.
 */
package com.lannonex.samaymitra.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Switch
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
import com.lannonex.samaymitra.R
import com.lannonex.samaymitra.model.TimeCompanion
import com.lannonex.samaymitra.ui.screens.CancelLabel
import com.lannonex.samaymitra.ui.screens.DeleteDialogText
import com.lannonex.samaymitra.ui.screens.DeleteDialogTitle
import com.lannonex.samaymitra.ui.screens.DeleteLabel
import com.lannonex.samaymitra.utils.formatTime

@Composable
fun EmptyCompanionCard() {
    Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(stringResource(R.string.no_companion), Modifier.padding(16.dp))
    }
}

/**
 * One companion with its controls. The index is the companion's position in the full list, which
 * is what the callbacks of SamayMitraApp expect.
 */
@Composable
fun CompanionCard(
    companion: TimeCompanion,
    index: Int,
    onEdit: (Int) -> Unit,
    onToggle: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onTestNow: (TimeCompanion) -> Unit
) {
    // The flag is kept per card by remember and never saved, so an open dialog is lost if the card
    // leaves the composition.
    var confirmDelete by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    companion.title,
                    Modifier.weight(1f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // The new checked value is dropped. onToggle gets only the index, and the switch
                // keeps showing companion.isActive until the caller supplies a changed companion.
                Switch(checked = companion.isActive, onCheckedChange = { onToggle(index) })
            }
            Text(companion.message)
            // The interval is printed as raw minutes, so intervalMinutes 15 reads "every 15 min"
            // after the two times from formatTime.
            Text(
                "${formatTime(companion.startHour, companion.startMinute)} - " +
                        "${formatTime(companion.endHour, companion.endMinute)} • " +
                        "every ${companion.intervalMinutes} min"
            )
            // Days appear comma separated, in the set's iteration order. An empty set leaves this
            // line blank.
            Text(companion.repeatDays.joinToString(", "))
            Row {
                TextButton(onClick = { onEdit(index) }) { Text("Edit") }
                TextButton(onClick = { onTestNow(companion) }) { Text("Test") }
                TextButton(onClick = { confirmDelete = true }) { Text("Delete") }
            }
        }
    }
    if (confirmDelete) {
        // Dismissing or cancelling only clears the flag. Confirming clears it and then calls
        // onDelete, so the dialog closes whatever the caller does with the list.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        onDelete(index)
                    },
                    content = DeleteLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }, content = CancelLabel)
            },
            title = DeleteDialogTitle,
            text = DeleteDialogText
        )
    }
}
