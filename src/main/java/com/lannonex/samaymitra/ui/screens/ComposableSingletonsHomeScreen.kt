package com.lannonex.samaymitra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * WHAT IS THIS FILE?
 * Small reusable pieces of UI for the Home Screen so the main file stays cleaner.
 */

object ComposableSingletonsHomeScreen {

    // BUTTON CONTENT HELPERS

    /**
     * Small gear icon shown inside a text button.
     * Right now it uses a text symbol instead of a vector icon.
     */

    internal val SettingsLabel: @Composable RowScope.() -> Unit = {
        Text("⚙", fontSize = 25.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Text shown inside the main Enter Speaking Companion button.
     */

    internal val EnterSpeakingCompanionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "ENTER SPEAKING COMPANION", fontWeight = FontWeight.Bold)

    }
    // "COMING NEXT" LIST ITEM

    /**
     * Static heading and hint shown above the upcoming phase cards.
     */

    internal val ComingNextItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(5.dp))
        Text(text = "Coming Next", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The 3.dp gap is smaller than the 5.dp above the heading, which keeps the hint visually
        // tied to its heading.
        Spacer(Modifier.height(3.dp))
        Text(
            text = "Tap a card to explore the upcoming phase.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp
    )
    }
    // FOOTER LIST ITEM

    /**
     * Footer message and version information.
     */

    internal val FooterItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))

        // The explicit line break splits the message onto two lines. lineHeight 21.sp is 1.5 times
        // the 14.sp font, which spaces those lines apart. fillMaxWidth is needed for
        // TextAlign.Center to center across the whole row rather than within the text's own width.
        Text(
            text = "Building the future of Time Management,\none meaningful release at a time.",
            modifier = Modifier.fillMaxWidth(),

            color = MaterialTheme.colorScheme.onSurfaceVariant,

            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp
        )

        Spacer(Modifier.height(10.dp))

        // The label uses the same full-width centering as the message above. The primary color
        // sets it apart from the muted message.
        Text(
            text = "VERSION 1.0 • FOUNDATION",
            modifier = Modifier.fillMaxWidth(),

            color = MaterialTheme.colorScheme.primary,

            fontSize = 10.sp,

            fontWeight = FontWeight.Bold,

            textAlign = TextAlign.Center
        )

        // This matches the 10.dp gap above, so the version label has equal space on both sides.
        Spacer(Modifier.height(10.dp))
    }
    // CONFIRM BUTTON

    /**
     * Confirm button text.
     */

    internal val GotItLabel: @Composable RowScope.() -> Unit = {
        // With no style given, this text takes the button's default text style and color.
        Text("Got It")
    }
}
