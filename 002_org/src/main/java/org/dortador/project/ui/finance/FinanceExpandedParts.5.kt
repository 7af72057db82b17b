package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddAmount
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Caption label over an amount in the given currency.
@Composable private fun FinStat(label: String, value: Long, currency: String, signed: Boolean = false) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // A single line keeps a long caption from pushing the amount down.
        Text(label, color = TeddTokens.inkMuted, maxLines = 1, style = TeddType.caption)
        TeddAmount(value, currency = currencyLabel(currency), signed = signed)
    }
}

// Reusable stat block — uppercase label over value, optional highlight surface.
@Composable fun FinStatBlock(label: String, value: String, color: Color, highlight: Boolean = false) {
    // Padding is applied last in both branches, so the text sits inside the border and starts at
    // the same offset whether or not the block is highlighted.
    val mod = if (highlight)
        // Clipping to the same rounded shape as the background and border keeps the surface inside
        // the corners.
        Modifier.clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    else
        Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
    Column(modifier = mod, verticalArrangement = Arrangement.Top) {
        // The label is uppercased here, so callers pass it in normal case.
        Text(
            label.uppercase(),
            color = TeddTokens.inkMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.4.sp,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            value,
            color = color,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
