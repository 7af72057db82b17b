/*
 * Provides small building blocks for a compact finance screen. There is a three-way pill switcher
 * whose tabs can carry count badges, and a comparison row that shows an amount, a per-day figure
 * and a signed percentage change in a style chosen by kind. There is also a floating "Ajouter"
 * button and a five-entry bottom navigation bar. Each block takes plain values and reports taps
 * through callbacks. The only state they hold is the switcher's animated tab background and the
 * remembered interaction sources used to turn off the tap ripple.
 */
package org.dortador.project.ui.finance

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Finance_account
import com.valriza.db.Finance_category
import com.valriza.db.Finance_transaction
import kotlin.math.abs
import org.dortador.project.ui.LocalTeddFonts
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddLogo
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Left out of the build: compact pieces of another version of the finance screen (accounts /
// periods / archives switcher, per-day comparison rows, a five-tab budget bar) that nothing here calls.

@Composable
internal fun FinanceTabSwitcher(active: String, matching: Int, archived: Int, onTab: (String) -> Unit) {
  // The track is clipped to a pill and filled with the muted colour; its 3dp inner padding makes
  // the active segment look inset.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp, vertical = 8.dp)
      .clip(RoundedCornerShape(TeddTokens.RPill)).background(TeddTokens.bgMuted, RoundedCornerShape(TeddTokens.RPill))
      .padding(3.dp),
    horizontalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    // Each tab is an id, a label and a badge count read through a lambda. The Comptes count is
    // fixed at 0, so that tab never shows a badge.
    listOf(
      Triple("comptes", "Comptes", w@{ 0 }),
      Triple("periodes", "Périodes", w@{ matching }),
      Triple("archive", "Archives", w@{ archived }),
    ).forEach { (id, label, badge) ->
        val isActive = active == id
        // The background animates over 160ms between the surface colour and transparent whenever
        // the active tab changes. The list's order never changes, so each tab keeps its own
        // animation state.
        val bg by animateColorAsState(if (isActive) TeddTokens.surface else Color.Transparent, tween(160), label = "tabBg")

        // weight(1f) splits the track's width equally among the three tabs, whatever their labels.
        Row(
          modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(TeddTokens.RPill)).background(bg, RoundedCornerShape(TeddTokens.RPill))
            .clickable { onTab(id) }
            .padding(vertical = 7.dp),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The active tab's label uses the ink colour and the others use fg2, so the chosen tab
          // stays readable on its lighter background.
          Text(
            label,
            color = if (isActive) TeddTokens.ink else TeddTokens.fg2,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
          )
          // The badge appears only for a count above zero, so a zero or negative count hides it.
          if (badge() > 0) {
              // The badge background depends on whether its tab is active, which keeps it visible
              // on both the muted track and the lighter active segment.
              Box(
                modifier = Modifier
                  .padding(start = 6.dp)
                  .clip(RoundedCornerShape(TeddTokens.RFull))
                  .background(if (isActive) TeddTokens.ink5 else TeddTokens.bgSunken, RoundedCornerShape(TeddTokens.RFull))
                  .padding(horizontal = 6.dp, vertical = 1.dp),
              ) {
                  // A count of 3 shows as "× 3".
                  Text("× ${badge()}", fontSize = 9.sp, color = TeddTokens.fg2, fontWeight = FontWeight.Medium)
              }
          }
        }
    }
  }
}

// Hero card for the selected account: balance plus this month's income and expenses.
// ───────── Row triple-temporal ─────────

@Composable
private fun RelatedRow(kind: String, amount: Long, perDay: Long, label: String, deltaPct: Double?, currentLabel: String) {
    // Only "past" and "current" have styles of their own; any other kind uses the ink colours.
    val t = TeddTokens
    // This colour is for the small caption; the main amount is always drawn in ink.
    val col = when (kind) { "past" -> t.inkMuted; "current" -> t.limeStrong; else -> t.ink }
    // Only the "current" row gets the elevated surface and the lifeWash border; every other kind
    // sits on the sunken surface with the plain line border.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(t.rSm)).background(if (kind == "current") t.surfaceElevated else t.surfaceSunken).border(1.dp, if (kind == "current") t.lifeWash else t.line, RoundedCornerShape(t.rSm)).padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The short label uses lime for the current row, while the caption above uses limeStrong.
        val lblCol = when (kind) { "past" -> t.inkMuted; "current" -> t.lime; else -> t.ink }
        // A fixed 44dp label column keeps the amounts of stacked rows lined up.
        Text(label, modifier = Modifier.width(44.dp), color = lblCol, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = LocalTeddFonts.current.mono, letterSpacing = 0.4.sp)
        Column(Modifier.weight(1f)) {
            Text(currentLabel, color = col, fontSize = 10.sp, fontWeight = FontWeight.Medium, fontFamily = LocalTeddFonts.current.mono, letterSpacing = 0.4.sp)
            // Both the amount and the per-day figure are formatted with no fraction digits.
            Text(formatFinanceCents(amount, maxFractionDigits = 0), color = t.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = LocalTeddFonts.current.mono, letterSpacing = (-0.3).sp)
        }
        // The right-hand column is right-aligned, so the per-day figure and the change line up on
        // their end edge.
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("${formatFinanceCents(perDay, maxFractionDigits = 0)} / j", color = t.inkSubtle, fontSize = 10.5.sp, fontWeight = FontWeight.Medium, fontFamily = LocalTeddFonts.current.mono, letterSpacing = 0.4.sp)
            // With no reference value the change is null and the row shows the per-day figure
            // alone.
            if (deltaPct != null) {
                // Only a positive change counts as up. Zero therefore takes the danger colour with
                // the flat arrow, and -3.46 shows as "↘ 3.5%" in danger.
                val isUp = deltaPct > 0
                val dc = if (isUp) t.lime else t.danger
                val a = if (isUp) "↗" else if (deltaPct < 0) "↘" else "→"
                // The sign is carried by the arrow, so the absolute value is printed. "%.1f"
                // follows the default locale, so the decimal mark can be a comma.
                Text("$a ${"%.1f".format(abs(deltaPct))}%", color = dc, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * indication = null turns off the ripple on tap, and the remembered interaction source keeps one
 * instance across recompositions.
 */
@Composable
private fun FinanceTabFab(color: Color, icon: String, onClick: () -> Unit) {
    val t = TeddTokens
    // The shadow is tinted from the button colour and drawn with clip = false, so it spreads
    // outside the pill.
    Box(
        Modifier.height(54.dp).shadow(10.dp, CircleShape, clip = false, spotColor = color.copy(0.5f), ambientColor = color.copy(0.3f))
            .clip(RoundedCornerShape(t.rFull)).background(color, RoundedCornerShape(t.rFull))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { onClick() }
            .padding(start = 18.dp, end = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon and the text share one dark tint, so both stay readable on the button
            // colour.
            TeddIcon(icon, size = 18.dp, tint = Color(0xFF1A1708))
            Text("Ajouter", color = Color(0xFF1A1708), fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.2).sp)
        }
    }
}

/**
 * The five tab ids are fixed here; an activeTab matching none of them leaves every entry inactive.
 */
@Composable
private fun FinanceNavBar(activeTab: String, onTabSelect: (String) -> Unit) {
    val t = TeddTokens
    // The bottom corners are set to 0dp, so the bar's background is a plain rectangle.
    Column(Modifier.fillMaxWidth().background(t.bg, RoundedCornerShape(bottomStart = 0.dp, bottomEnd = 0.dp))) {
        TeddDivider(color = t.lineSoft)
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp).padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each entry is an id, an icon name for TeddIcon and a label; onTabSelect receives the
            // id.
            listOf(Triple("overview", "home", "Vue d'ensemble"), Triple("budget", "chart", "Budgets"), Triple("cashflow", "trend", "Cashflow"), Triple("projects", "target", "Projets"), Triple("taxes", "tax", "Impôts")).forEach { (id, icon, label) ->
                val active = id == activeTab
                // Each entry takes an equal fifth of the width and is tapped without a ripple,
                // like the add button.
                Column(Modifier.weight(1f).clip(RoundedCornerShape(t.rSm)).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { onTabSelect(id) }.padding(vertical = 8.dp, horizontal = 2.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Active pill capsule
                    Box(Modifier.width(36.dp).height(22.dp).clip(RoundedCornerShape(t.rFull)).background(if (active) t.limeSoft else Color.Transparent, RoundedCornerShape(t.rFull)), contentAlignment = Alignment.Center) {
                        TeddIcon(icon, size = 15.dp, tint = if (active) t.limeStrong else t.inkMuted)
                    }
                    // One line with no wrapping, so a long label such as "Vue d'ensemble" is cut
                    // off instead of growing the bar.
                    Text(label, color = if (active) t.ink else t.inkMuted, fontSize = 10.5.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1, softWrap = false)
                }
            }
        }
    }
}
