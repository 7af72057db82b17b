package org.dortador.project.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import org.dortador.project.ui.TeddTokens

// ─── top-level composables ──────────────────────────────────────────────────

// ── Card: MoneyCard ──────────────────────────────────────────────────────────

@Composable
public fun MoneyCard(
    courantName: String,
    courantBalance: Long,
    courantColorHex: String,
    income: Long,
    expense: Long,
    /** 30-day balance points (Long FCFA) */
    balance30: List<Long>,
    hideBalance: Boolean,
    onToggleHide: () -> Unit,
    onOpenFinance: () -> Unit,
) {
    val courantColor = parseTodayHex(courantColorHex)
    // With fewer than two points the change is 0 and shows as "+0". Otherwise it is last minus
    // first, so [100, 250] gives 150.
    val delta30 = if (balance30.size >= 2) balance30.last() - balance30.first() else 0L
    val deltaColor = if (delta30 >= 0L) TeddTokens.success else TeddTokens.danger
    // This uses U+2212, the typographic minus, rather than a hyphen.
    val deltaSign = if (delta30 >= 0L) "+" else "\u2212"
    val masked = "\u2022\u2022\u2022\u2022 F"

    HomeCard(
        title = "Argent — ${currentMonthName()}",
        icon = "wallet",
        tint = TeddTokens.limeStrong,
        action = { MoneyCardActions(onToggleHide, onOpenFinance, hideBalance) },
    ) {
        MoneyCardBody(courantColor, courantName, hideBalance, masked, courantBalance, balance30, deltaSign, delta30, deltaColor, income, expense)
    }
}

@Composable
private fun MiniFinTile(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(
            text = label.uppercase(),
            color = TeddTokens.inkMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.4.sp,
        )
        Spacer(Modifier.height(1.dp))
        Text(
            text = value,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ─── helpers ────────────────────────────────────────────────────────────────

fun parseTodayHex(hex: String): Color {
    val clean = hex.trimStart('#')
    // A non-hex or empty string falls back to a fixed default colour.
    val rgb = clean.toLongOrNull(16) ?: 0x6366F1L
    // Alpha is forced to opaque, so "FF8800" becomes 0xFFFF8800.
    return Color(0xFF000000L or rgb)
}

fun currentMonthName(iso: String = TODAY_HOME_ISO): String {
    // This expects at least seven characters, with the month at index 5 and 6. An unparsable month
    // means January, and an out-of-range month gives an empty name.
    val mIdx = (iso.substring(5, 7).toIntOrNull() ?: 1) - 1
    return MONTH_NAMES_FR.getOrNull(mIdx) ?: ""
}

/** Format a FCFA Long value in full: "32 542 234 F" or "−98 350 F" */
private fun formatXof(amount: Long): String {
    val abs = if (amount < 0) -amount else amount
    // Reversing the string groups digits from the right, so 32542234 becomes "32 542 234".
    val s = abs.toString().reversed().chunked(3).joinToString(" ").reversed()
    return if (amount < 0) "\u2212$s F" else "$s F"
}

/** Compact FCFA: "23,5 M" or "640 k" or "92 F" */
private fun formatXofCompact(amount: Long): String {
    val abs = if (amount < 0) -amount else amount
    return when {
        abs >= 1_000_000L -> {
            val whole = abs / 1_000_000
            // There is one decimal, truncated: 23_580_000 gives "23,5 M".
            val frac = (abs % 1_000_000) / 100_000
            if (frac == 0L) "$whole M" else "$whole,$frac M"
        }
        // This truncates, so 640_999 gives "640 k".
        abs >= 1_000L -> "${abs / 1_000} k"
        else -> "$abs F"
    }
}
