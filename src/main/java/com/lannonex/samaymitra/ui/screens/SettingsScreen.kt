/*
 * Shows the settings page: a name field with its own save button, a voice test, and buttons that
 * hand off to callbacks for exact alarms, the battery guide and sharing. The name is read from
 * CompanionStorage once and edited only in local state until Save name writes it back.
 */
package com.lannonex.samaymitra.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannonex.samaymitra.CompanionStorage
import com.lannonex.samaymitra.R

@Composable
fun SettingsScreen(
    onBackClick: () -> Unit,
    onTestVoice: (String) -> Unit,
    onAllowAlarms: () -> Unit,
    onBatteryGuide: () -> Unit,
    onShareApp: () -> Unit
) {
    val context = LocalContext.current
    var name by remember { mutableStateOf(CompanionStorage.loadUserName(context)) }

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBackClick) { Text("← Back") }
        Text(stringResource(R.string.settings), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Your name") }
        )
        // Saving writes the field exactly as typed, with no trimming or empty check, and stays on
        // this screen.
        Button(onClick = { CompanionStorage.saveUserName(context, name) }) {
            Text(stringResource(R.string.save_name))
        }
        // The greeting uses the stored name, not the field, so unsaved edits are not heard. With a
        // new name typed but "Asha" stored, it says "Namaste Asha."
        OutlinedButton(onClick = {
            onTestVoice("Namaste ${CompanionStorage.loadUserName(context)}. This is your Time Companion.")
        }) { Text(stringResource(R.string.test_voice)) }
        // These three buttons only forward the tap; this screen does no work of its own for them.
        OutlinedButton(onClick = onAllowAlarms) { Text("Allow Exact Alarms") }
        OutlinedButton(onClick = onBatteryGuide) { Text("Battery Guide") }
        OutlinedButton(onClick = onShareApp) { Text(stringResource(R.string.share_app)) }
        Text(stringResource(R.string.version))
    }
}
