package org.dortador.project.ui.focus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.db.repo.TimeScale
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Steps a minute-of-day value; the buttons keep it within 0..1440.
@Composable
private fun TimeStepper(label: String, minute: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // A fixed label width keeps the buttons at the same offset whatever the label text.
        Text(label, color = TeddTokens.ink, style = TeddType.label, modifier = Modifier.width(52.dp))
        // Steps that would leave the range are disabled rather than clamped: at minute 30, "−1 h"
        // is off and 0 takes six "−5" presses.
        TeddButton("−1 h", { onChange(minute - 60) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, enabled = minute - 60 >= 0)
        TeddButton("−5", { onChange(minute - 5) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, enabled = minute - 5 >= 0)
        // weight(1f) gives the time text all row width the buttons leave.
        Text(
            TimeScale.label(minute), color = TeddTokens.ink, style = TeddType.mono.copy(fontSize = 15.sp),
            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), textAlign = TextAlign.Center,
        )
        // 1440 itself is reachable. At 1400, "+1 h" is disabled (1460) while "+5" still steps to
        // 1405.
        TeddButton("+5", { onChange(minute + 5) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, enabled = minute + 5 <= 1440)
        TeddButton("+1 h", { onChange(minute + 60) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, enabled = minute + 60 <= 1440)
    }
}
