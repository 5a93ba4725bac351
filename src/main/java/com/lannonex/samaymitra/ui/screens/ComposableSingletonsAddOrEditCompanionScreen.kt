package com.lannonex.samaymitra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static composable lambdas shared by AddOrEditCompanionScreen.
internal object ComposableSingletonsAddOrEditCompanionScreen {
    /**
     * Each lambda is created once when the object is initialized, so every use shares one instance
     * instead of allocating a new lambda.
     */
    val lambda_214316008: @Composable () -> Unit = {
        Text("Example: School Bus")
    }
    val lambda2072193018: @Composable () -> Unit = {
        Text("What should I help you do?")
    }
    val lambda_725328167: @Composable () -> Unit = {
        Text("Example: Catch the school bus")
    }
    /**
     * The RowScope receiver lets this lambda fill row-scoped content slots such as a Button's
     * content; the parameterless lambdas cannot be passed there.
     */
    val lambda1082028360: @Composable RowScope.() -> Unit = { Text("← Back") }
    val lambda_1711762119: @Composable () -> Unit = { Text("Companion Title") }
    val lambda207253708: @Composable () -> Unit = { Text("Custom") }
    val lambda_1854048361: @Composable () -> Unit = {
        Text("Custom interval in minutes")
    }
    val lambda_1568243589: @Composable RowScope.() -> Unit = { Text("Daily") }
    val lambda294122162: @Composable RowScope.() -> Unit = { Text("Weekdays") }
    val lambda1732175027: @Composable RowScope.() -> Unit = { Text("Weekends") }
    val lambda_710516457: @Composable RowScope.() -> Unit = {
        Text(
            "🔊 Hear Announcement Preview",
            Modifier.padding(vertical = 7.dp),
            fontSize = 16.sp
        )
    }
}
