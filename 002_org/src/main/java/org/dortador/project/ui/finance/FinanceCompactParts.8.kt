package org.dortador.project.ui.finance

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Finance_account
import com.valriza.db.Finance_category
import kotlin.math.abs
import org.dortador.project.ui.LocalTeddFonts
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Quick-add sheet for a new transaction: header, type selector, amount and description
// fields, category chips and the save button.
@Composable
fun FinanceQuickAddSheet(
    account: Finance_account,
    categories: List<Finance_category>,
    onDismiss: () -> Unit,
    onAdvanced: () -> Unit,
    onSave: (type: String, amount: Long, description: String, categoryId: String?) -> Unit,
) {
    var type by remember { mutableStateOf("expense") }
    var amount by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Transfers never show categories. Otherwise only categories of the selected type with
    // is_deleted == 0 are listed. The list is rebuilt when either the type or the categories
    // change.
    val visibleCats = remember(categories, type) { if (type == "transfer") emptyList() else categories.filter { it.type == type && it.is_deleted == 0L } }
    // Keyed on type, so changing the type resets the selection to the first visible category. The
    // selection is null for a transfer or when nothing matches.
    var catId by remember(type) { mutableStateOf(visibleCats.firstOrNull()?.id) }
    // A comma is accepted as the decimal separator, and the fraction is cut off rather than
    // rounded: "12,75" becomes 12.75 and then 12. Text that does not parse gives 0.
    val amountValue = amount.replace(",", ".").toDoubleOrNull()?.toLong() ?: 0L
    // Zero, negative or unparseable amounts leave the save button disabled.
    val valid = amountValue > 0
    val t = TeddTokens
    // Any currency other than EUR or USD is shown with the "F" symbol.
    val ccyS = when (account.currency) {
        "EUR" -> "€"; "USD" -> "$"; else -> "F"
    }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 18.dp, end = 18.dp, top = 4.dp, bottom = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(top = 4.dp)) {
                Text("Nouvelle transaction", color = t.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(account.name, color = t.inkMuted, fontSize = 11.5.sp)
            }
            // onAdvanced runs before onDismiss, so the advanced flow is started while the sheet is
            // still present.
            Box(Modifier.clip(RoundedCornerShape(t.rSm)).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { onAdvanced(); onDismiss() }.padding(horizontal = 8.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) { Text("Avancé →", color = t.limeStrong, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold) }
        }
        Spacer(Modifier.height(14.dp))
        // Segmented type
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(t.rSm)).background(t.surfaceSunken, RoundedCornerShape(t.rSm)).border(1.dp, t.line, RoundedCornerShape(t.rSm)).padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top,
        ) {
            listOf("expense" to "Dépense", "income" to "Entrée", "transfer" to "Transfert").forEach { (k, l) ->
                val on = type == k
                // Setting type also resets catId, because catId is remembered with type as its
                // key.
                Box(Modifier.weight(1f).height(32.dp).clip(RoundedCornerShape(t.rXs)).background(if (on) t.surface else Color.Transparent, RoundedCornerShape(t.rXs)).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { type = k }, contentAlignment = Alignment.Center) { Text(l, color = if (on) t.ink else t.inkMuted, fontSize = 12.5.sp, fontWeight = FontWeight.Medium) }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Montant
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(t.rMd)).background(t.surface, RoundedCornerShape(t.rMd)).border(1.dp, t.line, RoundedCornerShape(t.rMd)).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // BasicTextField has no placeholder, so the hint is drawn underneath it in the
                // same Box and only while the text is empty.
                if (amount.isEmpty()) Text("0", color = t.inkSubtle, fontSize = 32.sp, fontWeight = FontWeight.Medium, fontFamily = LocalTeddFonts.current.mono)
                BasicTextField(amount, { amount = it }, singleLine = true, textStyle = TextStyle(color = t.ink, fontSize = 32.sp, fontWeight = FontWeight.Medium, fontFamily = LocalTeddFonts.current.mono, letterSpacing = (-0.6).sp), cursorBrush = SolidColor(t.limeStrong))
            }
            Text(ccyS, color = t.inkMuted, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(10.dp))
        // Description
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(t.rSm)).background(t.surface, RoundedCornerShape(t.rSm)).border(1.dp, t.line, RoundedCornerShape(t.rSm)).padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (description.isEmpty()) Text("Description (ex. Marché)", color = t.inkSubtle, fontSize = 13.sp)
                BasicTextField(description, { description = it }, singleLine = true, textStyle = TextStyle(color = t.ink, fontSize = 13.sp), cursorBrush = SolidColor(t.limeStrong))
            }
        }
        // The chip row is hidden for transfers and when no category matches. In those cases catId
        // is null and is sent as null.
        if (type != "transfer" && visibleCats.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
            ) {
                visibleCats.forEach { c ->
                    val cc = parseFinHex(c.color); val on = c.id == catId
                    // The selected chip uses the category colour for its border and content, and
                    // the same colour at 12% alpha for its fill.
                    Row(Modifier.clip(RoundedCornerShape(t.rFull)).background(if (on) cc.copy(0.12f) else t.surface, RoundedCornerShape(t.rFull)).border(1.dp, if (on) cc else t.line, RoundedCornerShape(t.rFull)).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { catId = c.id }.padding(horizontal = 10.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                        TeddIcon(c.icon, size = 11.dp, tint = if (on) cc else t.inkMuted, strokeWidth = 2.dp)
                        Text(c.name, color = if (on) cc else t.ink, fontSize = 12.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium)
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        val cta = if (valid) t.signatureGradient else SolidColor(t.line)
        // The click is disabled unless the amount is valid. onSave gets the truncated whole
        // amount, not the raw text, and the sheet is dismissed after it returns.
        Box(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(t.rMd)).background(cta, RoundedCornerShape(t.rMd)).clickable(enabled = valid, indication = null, interactionSource = remember { MutableInteractionSource() }) { onSave(type, amountValue, description, catId); onDismiss() }, contentAlignment = Alignment.Center) {
            Text("Enregistrer", color = t.onAction, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// ───────── Row triple-temporal ─────────

@Composable
private fun RelatedRow(kind: String, amount: Long, perDay: Long, label: String, deltaPct: Double?, currentLabel: String) {
    val t = TeddTokens
    // Any kind other than "past" or "current" uses the default ink colour.
    val col = when (kind) { "past" -> t.inkMuted; "current" -> t.limeStrong; else -> t.ink }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(t.rSm)).background(if (kind == "current") t.surfaceElevated else t.surfaceSunken).border(1.dp, if (kind == "current") t.lifeWash else t.line, RoundedCornerShape(t.rSm)).padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        val lblCol = when (kind) { "past" -> t.inkMuted; "current" -> t.lime; else -> t.ink }
        Text(label, modifier = Modifier.width(44.dp), color = lblCol, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = LocalTeddFonts.current.mono, letterSpacing = 0.4.sp)
        Column(Modifier.weight(1f)) {
            Text(currentLabel, color = col, fontSize = 10.sp, fontWeight = FontWeight.Medium, fontFamily = LocalTeddFonts.current.mono, letterSpacing = 0.4.sp)
            // The value is passed to formatFinanceCents with no fraction digits, so only the whole
            // part is displayed.
            Text(formatFinanceCents(amount, maxFractionDigits = 0), color = t.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = LocalTeddFonts.current.mono, letterSpacing = (-0.3).sp)
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("${formatFinanceCents(perDay, maxFractionDigits = 0)} / j", color = t.inkSubtle, fontSize = 10.5.sp, fontWeight = FontWeight.Medium, fontFamily = LocalTeddFonts.current.mono, letterSpacing = 0.4.sp)
            if (deltaPct != null) {
                // A delta of exactly 0 is not counted as up. It takes the danger colour with the
                // "→" arrow.
                val isUp = deltaPct > 0
                val dc = if (isUp) t.lime else t.danger
                val a = if (isUp) "↗" else if (deltaPct < 0) "↘" else "→"
                // The sign is carried by the arrow, so the magnitude is shown unsigned. For
                // example, -4.56 is shown as "↘ 4.6%", with the decimal separator taken from the
                // default locale.
                Text("$a ${"%.1f".format(abs(deltaPct))}%", color = dc, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun FinanceTabFab(color: Color, icon: String, onClick: () -> Unit) {
    val t = TeddTokens
    // The shadow is applied before the clip and with clip = false, so the tinted glow spreads
    // outside the pill instead of being cut by it.
    Box(
        Modifier.height(54.dp).shadow(10.dp, CircleShape, clip = false, spotColor = color.copy(0.5f), ambientColor = color.copy(0.3f))
            .clip(RoundedCornerShape(t.rFull)).background(color, RoundedCornerShape(t.rFull))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { onClick() }
            .padding(start = 18.dp, end = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
            TeddIcon(icon, size = 18.dp, tint = Color(0xFF1A1708))
            Text("Ajouter", color = Color(0xFF1A1708), fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.2).sp)
        }
    }
}

@Composable
private fun FinanceNavBar(activeTab: String, onTabSelect: (String) -> Unit) {
    val t = TeddTokens
    Column(Modifier.fillMaxWidth().background(t.bg, RoundedCornerShape(bottomStart = 0.dp, bottomEnd = 0.dp))) {
        TeddDivider(color = t.lineSoft)
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp).padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // These ids are what onTabSelect receives and what activeTab is compared against. A
            // tab is highlighted only on an exact match.
            listOf(Triple("overview", "home", "Vue d'ensemble"), Triple("budget", "chart", "Budgets"), Triple("cashflow", "trend", "Cashflow"), Triple("projects", "target", "Projets"), Triple("taxes", "tax", "Impôts")).forEach { (id, icon, label) ->
                val active = id == activeTab
                Column(Modifier.weight(1f).clip(RoundedCornerShape(t.rSm)).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { onTabSelect(id) }.padding(vertical = 8.dp, horizontal = 2.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Active pill capsule
                    Box(Modifier.width(36.dp).height(22.dp).clip(RoundedCornerShape(t.rFull)).background(if (active) t.limeSoft else Color.Transparent, RoundedCornerShape(t.rFull)), contentAlignment = Alignment.Center) {
                        TeddIcon(icon, size = 15.dp, tint = if (active) t.limeStrong else t.inkMuted)
                    }
                    // With five equal-weight columns, the labels are kept on a single unwrapped
                    // line so every tab keeps the same height.
                    Text(label, color = if (active) t.ink else t.inkMuted, fontSize = 10.5.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1, softWrap = false)
                }
            }
        }
    }
}
