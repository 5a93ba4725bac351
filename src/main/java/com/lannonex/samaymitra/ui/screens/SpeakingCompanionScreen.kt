/*
 * Lists every companion with its position in the full list, or a placeholder when there are none,
 * with an add button floating over the list. A spacer item always ends the list. The indices from
 * itemsIndexed match those HomeScreen passes, so the same callbacks serve both screens.
 */
package com.lannonex.samaymitra.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lannonex.samaymitra.model.TimeCompanion
import com.lannonex.samaymitra.ui.components.CompanionCard

@Composable
fun SpeakingCompanionScreen(
    companions: List<TimeCompanion>,
    onBackClick: () -> Unit,
    onAddClick: () -> Unit,
    onEdit: (Int) -> Unit,
    onToggle: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onTestNow: (TimeCompanion) -> Unit
) {
    // The Box lets the add button sit over the column at the bottom-end corner, 24 dp in, so it
    // stays in place while the list scrolls.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp)) {
            TextButton(onClick = onBackClick, content = HomeLabel)
            LazyColumn {
                if (companions.isEmpty()) {
                    item(content = EmptyCompanionItem)
                } else {
                    itemsIndexed(companions) { index, companion ->
                        CompanionCard(companion, index, onEdit, onToggle, onDelete, onTestNow)
                    }
                }
                item(content = SpacerItem)
            }
        }
        FloatingActionButton(
            onClick = onAddClick,
            modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
            content = PlusLabel
        )
    }
}
