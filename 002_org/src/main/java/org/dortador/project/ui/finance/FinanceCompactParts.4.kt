package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.LocalTeddFonts
import org.dortador.project.ui.TeddTokens

// Stacks a small label above a monospaced value.
@Composable
fun HeroMiniStat(label: String, value: String) {
    Column {
        // Label uses the same onAction colour dimmed to 80% alpha, so the value stays the dominant
        // text.
        Text(label, fontSize = 10.sp, color = TeddTokens.onAction.copy(alpha = 0.8f))
        Spacer(Modifier.height(2.dp))
        // A monospaced font gives every digit the same width, so changing values don't jitter
        // horizontally.
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = LocalTeddFonts.current.mono, color = TeddTokens.onAction)
    }
}
