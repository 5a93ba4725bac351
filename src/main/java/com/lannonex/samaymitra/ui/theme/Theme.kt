/*
 * Wraps content in a MaterialTheme whose light scheme takes primary and secondary from color
 * resources. Every other role keeps lightColorScheme's defaults, and no dark scheme is chosen.
 */
package com.lannonex.samaymitra.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.lannonex.samaymitra.R

@Composable
fun SamayMitraTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.purple_500),
            secondary = colorResource(R.color.teal_700)
        ),
        content = content
    )
}
