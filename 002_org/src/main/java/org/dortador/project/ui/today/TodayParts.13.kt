package org.dortador.project.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** A large value stacked above its uppercase label. */
@Composable
private fun DayNumber(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Keeps the numeral style but overrides only the size, 22sp on a 26sp line height.
        Text(
            text = value,
            color = TeddTokens.ink,
            style = TeddType.numeral.copy(fontSize = 22.sp, lineHeight = 26.sp),
        )
        // Kotlin's uppercase() ignores the device locale, so a label is cased the same everywhere.
        Text(
            text = label.uppercase(),
            color = TeddTokens.inkMuted,
            style = TeddType.overline,
        )
    }
}
