/*
 * Each top-level value is one shared composable lambda for slot parameters: button labels, dialog
 * title and text, and lazy-list item content. Since they are stored once, every caller gets the
 * same instance rather than a new lambda per recomposition.
 */
package com.lannonex.samaymitra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannonex.samaymitra.ui.components.EmptyCompanionCard

internal val PlusLabel: @Composable () -> Unit = {
    Text(
        text = "+",
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The RowScope receiver lets this label go where a Row-scoped content slot is expected, such as
 * button content.
 */
internal val HomeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "← Home",
        color = MaterialTheme.colorScheme.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * The LazyItemScope receiver matches the content of a single LazyListScope item call.
 */
internal val EmptyCompanionItem: @Composable LazyItemScope.() -> Unit = {
    EmptyCompanionCard()
}

/**
 * A fixed 120dp blank list item.
 */
internal val SpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(120.dp))
}

internal val DeleteDialogTitle: @Composable () -> Unit = {
    Text("Delete Speaking Companion?")
}

internal val DeleteDialogText: @Composable () -> Unit = {
    Text("This companion will be permanently removed.")
}

/**
 * Both dialog button labels use RowScope receivers so they fit button content slots.
 */
internal val DeleteLabel: @Composable RowScope.() -> Unit = {
    Text("Delete")
}

internal val CancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
