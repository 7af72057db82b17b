/*
 * Builds a side panel, or a full-screen sheet, that gathers the actual amount, debited account,
 * description and date needed to record a planned expense-list item as spent, then hands them to
 * onConfirm. The editable fields live in remembered local state, seeded from the item, from its
 * planned amount minus alreadyPaid, and from defaultAccountId with a fallback to the first
 * account. Each recomposition re-derives the numeric amount and the validity flag from that state.
 * TeddModalSurface tells the layout whether to go full screen, a backdrop click calls onClose, and
 * the panel itself absorbs its own clicks. The confirm button stays disabled until the amount is
 * positive and an account is selected.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Expense_list_item
import com.valriza.db.Finance_account
import com.valriza.db.Finance_category
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSize
import org.dortador.project.ui.TeddTokens

// Panneau « marquer comme dépensé » : en-tête, montant réel, compte débité,
// description, date et boutons d'action.
@Composable
fun MarkItemDonePanel(
    item: Expense_list_item,
    listName: String,
    categories: List<Finance_category>,
    accounts: List<Finance_account>,
    defaultAccountId: String?,
    alreadyPaid: Long = 0L,
    onClose: () -> Unit,
    onConfirm: (actual: Long, accountId: String, paidAtSqlDate: String, description: String, fundId: String?) -> Unit,
) {
    // cat is null when no category id matches item.categoryId, and the summary card then falls
    // back to the "Sans catégorie" variant.
    val cat = categories.find { it.id == item.categoryId }

    // Computed once per composition because remember has no key, so a panel left open past
    // midnight keeps the earlier day. LocalDate.toString gives ISO yyyy-MM-dd, and that string
    // goes to onConfirm as paidAtSqlDate unless the user edits it.
    val today = remember {
        val ld = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        ld.toString()
    }
    // Unlike actual, description and date are not keyed on item.id, so they keep their text if a
    // different item arrives while this composable stays in composition.
    var description by remember { mutableStateOf(item.name) }
    var date by remember { mutableStateOf(today) }
    // Montant DÉJÀ payé par les sous-dépenses : on ne débite donc que le reliquat.
    val remaining = (item.planned - alreadyPaid).coerceAtLeast(0L)
    // Champ « Montant réel » — pré-rempli avec le reliquat, modifiable ;
    // l'affichage est groupé en milliers, la saisie ne garde que les chiffres.
    var actual by remember(item.id) { mutableStateOf(if (remaining > 0) remaining.toString() else "") }
    val amountValue = actual.toDoubleOrNull() ?: 0.0
    // Falls back to the first account when defaultAccountId is null or unknown, and is null when
    // accounts is empty. Currency labels below read this account, not the chip the user later
    // picks.
    val account = accounts.find { it.id == defaultAccountId } ?: accounts.firstOrNull()
    // Starts from the fallback account; with an empty accounts list it stays null, which keeps
    // valid false.
    var accountId by remember { mutableStateOf(account?.id) }
    val fundId by remember { mutableStateOf<String?>(null) }

    // Gates the confirm button, and because it requires accountId != null it also guarantees the
    // non-null assertion in the confirm handler. An empty field gives 0.0 and is never valid.
    val valid = amountValue > 0 && accountId != null

    // When fullScreen is false the backdrop is dimmed and the panel docks to the right edge at
    // sidePanel width; when true the panel fills the screen with an opaque background and adds
    // imePadding so the keyboard does not cover the footer.
    TeddModalSurface(onClose = onClose, isModal = true) { fullScreen ->
        Box(
            Modifier
                .fillMaxSize()
                .background(if (fullScreen) TeddTokens.bg else Color.Black.copy(alpha = 0.35f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
        ) {
            // Le clic vide sur le panneau empêche la fermeture par le fond.
            Column(
                Modifier
                    .then(
                        if (fullScreen) Modifier.fillMaxSize()
                        else Modifier.align(Alignment.CenterEnd).width(TeddSize.sidePanel).fillMaxHeight()
                    )
                    .background(TeddTokens.bg)
                    .then(if (fullScreen) Modifier else Modifier.border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp)))
                    .then(if (fullScreen) Modifier.imePadding() else Modifier)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
            ) {
                // Header row with the action title, the item name and its list name, plus a close
                // control.
                Row(
                    Modifier.fillMaxWidth().border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp)).padding(horizontal = 22.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("MARQUER COMME DÉPENSÉ", color = TeddTokens.inkMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
                        Text(item.name, color = TeddTokens.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text("Liste : $listName", color = TeddTokens.inkMuted, fontSize = 11.5.sp)
                    }
                    // Same onClose as the backdrop, so either path closes the panel; the plus icon
                    // inside is rotated 45° to read as a cross.
                    Box(
                        Modifier.clip(RoundedCornerShape(TeddTokens.rXs))
                            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rXs))
                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose)
                            .padding(8.dp),
                    ) {
                        Box(Modifier.rotate(45f)) { TeddIcon("plus", size = 14.dp, tint = TeddTokens.inkMuted) }
                    }
                }
                // weight(1f) gives the form whatever height is left between header and footer and
                // lets it scroll, so the footer buttons stay visible however long the form grows.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Summary card of the category and the full planned amount, not the remaining
                    // amount; "XOF" is used as the currency when there is no account at all.
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(TeddTokens.rSm))
                            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
                            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (cat != null) {
                            Box(
                                Modifier.size(28.dp)
                                    .clip(RoundedCornerShape(TeddTokens.rSm))
                                    .background(parseFinHex(cat.color).copy(alpha = 0.12f), RoundedCornerShape(TeddTokens.rSm)),
                                contentAlignment = Alignment.Center,
                            ) {
                                TeddIcon(cat.icon, size = 14.dp, tint = parseFinHex(cat.color), strokeWidth = 2.dp)
                            }
                            Column(Modifier.weight(1f)) {
                                Text(cat.name, color = TeddTokens.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                                Text("Prévu ${money(item.planned, account?.currency ?: "XOF")}", color = TeddTokens.inkMuted, fontSize = 11.5.sp)
                            }
                        } else {
                            Column(Modifier.weight(1f)) {
                                Text("Sans catégorie", color = TeddTokens.inkMuted, fontSize = 12.sp)
                                Text("Prévu ${money(item.planned, account?.currency ?: "XOF")}", color = TeddTokens.inkMuted, fontSize = 11.5.sp)
                            }
                        }
                    }
                    Column {
                        Text("Montant réel", color = TeddTokens.inkMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Row(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(TeddTokens.rSm))
                                .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
                                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The filter strips every non-digit, so a pasted "12 500" is stored as
                            // "12500". ThousandsVisualTransformation only regroups the display, so
                            // the state, and the amount later sent, stays raw digits. The
                            // placeholder "0" is drawn before inner() so the cursor sits over it
                            // while the field is empty.
                            BasicTextField(
                                value = actual,
                                onValueChange = { actual = it.filter { ch -> ch.isDigit() } },
                                visualTransformation = ThousandsVisualTransformation(),
                                singleLine = true,
                                textStyle = TextStyle(color = TeddTokens.ink, fontSize = 28.sp, fontWeight = FontWeight.Medium, letterSpacing = (-0.5).sp),
                                cursorBrush = SolidColor(TeddTokens.limeStrong),
                                modifier = Modifier.weight(1f),
                                decorationBox = { inner ->
                                    if (actual.isEmpty()) Text("0", color = TeddTokens.inkFaint, fontSize = 28.sp)
                                    inner()
                                },
                            )
                            // Only a USD account shows "$"; every other currency, and the
                            // no-account case, shows "F".
                            Text(
                                if (account?.currency == "USD") "$" else "F",
                                color = TeddTokens.inkMuted, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                            )
                        }
                        // Rappel des paiements déjà effectués via les sous-dépenses et
                        // reliquat réellement débité (n'apparaît que s'il y a eu des sous-dépenses).
                        if (alreadyPaid > 0L) {
                            // Typed amount minus alreadyPaid, floored at zero. For example, with
                            // alreadyPaid 20000 and 50000 typed, due is 30000; typing 15000 gives
                            // 0 rather than a negative value.
                            val due = (amountValue.toLong() - alreadyPaid).coerceAtLeast(0L)
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "Déjà payé ${money(alreadyPaid, account?.currency ?: "XOF", withCurrency = true)} par les sous-dépenses" +
                                    " · à débiter ${money(due, account?.currency ?: "XOF", withCurrency = true)}",
                                color = TeddTokens.inkMuted, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
                            )
                        }
                        // The delta line compares the whole typed amount with item.planned and not
                        // with the remaining amount. The planned > 0 guard avoids a division by
                        // zero, and the amount > 0 guard hides the line while the field is empty.
                        val plannedLong = item.planned
                        val plannedDouble = plannedLong.toDouble()
                        if (plannedDouble > 0 && amountValue > 0) {
                            val deltaMinor = amountValue.toLong() - plannedLong
                            // toInt truncates toward zero. With planned 40000 and 46000 typed, the
                            // delta is 6000 and the result is 15; with 30000 typed, the delta is
                            // -10000 and the result is -25, shown next to the positive saved
                            // amount.
                            val pct = (deltaMinor * 100.0 / plannedDouble).toInt()
                            Spacer(Modifier.height(6.dp))
                            val text = if (deltaMinor == 0L) "Pile sur le budget."
                            else if (deltaMinor > 0L) "Au-dessus du prévu : +${money(deltaMinor, account?.currency ?: "XOF", withCurrency = true)} ($pct%)."
                            else "Sous le prévu : ${money(-deltaMinor, account?.currency ?: "XOF", withCurrency = true)} économisé ($pct%)."
                            // Neutral when exactly on budget, danger when over, success when
                            // under, matching the three text branches above.
                            val color = when {
                                deltaMinor == 0L -> TeddTokens.inkMuted
                                deltaMinor > 0L -> TeddTokens.danger
                                else -> TeddTokens.success
                            }
                            Text(text, color = color, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                    Column {
                        Text("Débité du compte", color = TeddTokens.inkMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        // The chip selection writes only accountId, and that id is what onConfirm
                        // receives.
                        FinanceAccountChips(
                            accounts = accounts,
                            selectedAccountId = accountId,
                            onSelect = { accountId = it },
                        )
                    }
                    // The description takes the remaining width and the date keeps a fixed 140 dp.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f)) {
                            Text("Description", color = TeddTokens.inkMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(6.dp))
                            SimpleTextField(description) { description = it }
                        }
                        Column(Modifier.width(140.dp)) {
                            Text("Date", color = TeddTokens.inkMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(6.dp))
                            // Free text with no format check, so whatever is typed here reaches
                            // onConfirm unchanged as paidAtSqlDate.
                            SimpleTextField(date) { date = it }
                        }
                    }
                }
                // The weighted spacer pushes both buttons to the right edge of the footer.
                Row(
                    Modifier.fillMaxWidth().border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp)).padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                ) {
                    Spacer(Modifier.weight(1f))
                    TeddButton("Annuler", onClick = onClose, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Md)
                    // The amount is converted with toLong, which is exact because the field holds
                    // digits only. accountId is non-null whenever this button is enabled, and a
                    // blank description falls back to the item name.
                    TeddButton(
                        "Valider la dépense",
                        onClick = {
                            onConfirm(amountValue.toLong(), accountId!!, date, description.ifBlank { item.name }, fundId)
                        },
                        kind = TeddButtonKind.Primary,
                        size = TeddButtonSize.Md,
                        enabled = valid,
                        leftIcon = {
                            TeddIcon("check", size = TeddSize.iconSm, tint = TeddTokens.inkOnLime, strokeWidth = 2.5.dp)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Single-line input with no placeholder or filtering. Every edit goes straight to the caller,
 * which owns the state, as the description and date fields above do.
 */
@Composable
private fun SimpleTextField(value: String, onValueChange: (String) -> Unit) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = TeddTokens.ink, fontSize = TeddTokens.TSm),
        cursorBrush = SolidColor(TeddTokens.limeStrong),
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.surface)
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 10.dp, vertical = 7.dp),
    )
}
