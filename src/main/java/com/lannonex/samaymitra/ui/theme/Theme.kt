package com.lannonex.samaymitra.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val SamayMitraColors = lightColorScheme(
    primary = Color(0xFF6200EE),
    secondary = Color(0xFF018786)
)

@Composable
fun SamayMitraTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = SamayMitraColors, content = content)
}
