/*
 * Draws one preset interval chip per lazy-list item and keeps the chips in step with shared
 * selection state. IntervalChipContent reads the custom flag and selected minutes to decide
 * whether a chip looks selected, and IntervalChipClick writes both when a chip is tapped.
 */
package com.lannonex.samaymitra.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class IntervalChipContent(
    private val items: List<Int>,
    private val customSelected: MutableState<Boolean>,
    private val selectedInterval: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val interval = items[index]
        // A preset chip is only shown as selected while no custom interval is active
        val selected = !customSelected.value && selectedInterval.intValue == interval
        // Keyed on both state holders and the interval, so the handler is rebuilt only when one of
        // them changes.
        val onClick = remember(customSelected, selectedInterval, interval) {
            IntervalChipClick(interval, customSelected, selectedInterval)
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { IntervalLabel(interval) },
        )
    }
}

/** Picks a preset interval, which also leaves the custom one. */
internal class IntervalChipClick(
    private val interval: Int,
    private val customSelected: MutableState<Boolean>,
    private val selectedInterval: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        customSelected.value = false
        // Tapping the 15 chip gives false and 15, so on the next composition only the 15 chip
        // reports selected.
        selectedInterval.intValue = interval
    }
}

@Composable
internal fun IntervalLabel(interval: Int) {
    Text("$interval min")
}
