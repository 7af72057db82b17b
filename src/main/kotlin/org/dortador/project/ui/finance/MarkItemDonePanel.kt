package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.font.FontWeight
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valriza.db.Expense_list_item
import com.valriza.db.Finance_account
import com.valriza.db.Finance_category
import org.dortador.project.ui.LocalUseFullScreenForm
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Same definition as ListEditPanel.kt's checkIcon, kept private to each file.
 */
private val checkIcon: @Composable () -> Unit = { TeddIcon("check", size = 13.dp, color = TeddTokens.onAction, strokeWidth = 2.2.dp) }

// Panel that marks an expense list item as done: it keeps the editable form
// values in remembered state, picks the item's category and the default account,
// and opens the dialog that shows the form.
@Composable
fun MarkItemDonePanel(
    item: Expense_list_item,
    listName: String,
    categories: List<Finance_category>,
    accounts: List<Finance_account>,
    defaultAccountId: String?,
    /** Amount already paid on the item. */
    alreadyPaid: Long = 0,
    onClose: () -> Unit,
    onConfirm: (
        actual: Long, accountId: String, date: String, description: String, fundId: String?,
    ) -> Unit,
) {
    // Null when the item has no category or its id is not in categories.
    val cat = item.cat_id?.let { cid -> categories.firstOrNull { it.id == cid } }
    // Editable form values, seeded from the item and reset when the item changes.
    val actual = remember(item.id) { mutableStateOf((item.actual_ ?: item.planned).toString()) }
    val description = remember(item.id) { mutableStateOf(item.name) }
    // Default account: the given one, else the first XOF account, else the first account.
    val accountId = remember(item.id) {
        // Keyed only on item.id, so a later change to defaultAccountId or accounts does not
        // re-pick the account for the same item.
        mutableStateOf(
            defaultAccountId
                ?: accounts.firstOrNull { it.currency == "XOF" }?.id
                ?: accounts.firstOrNull()?.id,
        )
    }
    val date = remember(item.id) { mutableStateOf(TODAY_ISO) }
    val fundId = remember(item.id) { mutableStateOf<String?>(null) }
    // Null when the chosen id matches no entry in accounts.
    val account = accounts.firstOrNull { it.id == accountId.value }
    // A comma is read as the decimal point, so "12,5" parses as 12.5; empty or unparseable text
    // becomes 0.0, which keeps the form invalid.
    val actualValue = actual.value.replace(",", ".").toDoubleOrNull() ?: 0.0
    // The account id is null only when no default is given and accounts is empty.
    // Amounts are confirmed as whole units, so a fractional value also keeps the form invalid.
    val valid = actualValue > 0.0 && actualValue % 1.0 == 0.0 && accountId.value != null
    val isFull = LocalUseFullScreenForm.current

    // Tapping outside calls onClose, dropping the edits; platform width is off so the content sets
    // its own size.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(dismissOnClickOutside = true, usePlatformDefaultWidth = false),
    ) {
        dialogContent(
            isFull,
            onClose,
            item,
            listName,
            cat,
            account,
            alreadyPaid,
            actualValue,
            actual,
            accounts,
            accountId,
            description,
            date,
            onConfirm,
            fundId,
            valid,
        )
    }
}

// The shared content of the mobile (full screen) and desktop (card)
// mountings: the only difference between the two is the container, not the
// form.
@Composable
private fun dialogContent(
    isFull: Boolean,
    onClose: () -> Unit,
    item: Expense_list_item,
    listName: String,
    cat: Finance_category?,
    account: Finance_account?,
    alreadyPaid: Long,
    actualValue: Double,
    actual: MutableState<String>,
    accounts: List<Finance_account>,
    accountId: MutableState<String?>,
    description: MutableState<String>,
    date: MutableState<String>,
    onConfirm: (
        actual: Long, accountId: String, date: String, description: String, fundId: String?,
    ) -> Unit,
    fundId: MutableState<String?>,
    valid: Boolean,
) {
    val currency = account?.currency ?: "XOF"
    val shape = RoundedCornerShape(if (isFull) 0.dp else TeddTokens.rLg)
    Column(
        (if (isFull) Modifier.fillMaxSize() else Modifier.width(460.dp).heightIn(max = 680.dp))
            .background(TeddTokens.bg, shape).border(1.dp, TeddTokens.line, shape),
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 16.dp)) {
            Text("MARQUER COMME DÉPENSÉ", color = TeddTokens.inkMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
            Text(item.name, color = TeddTokens.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text("Liste : $listName", color = TeddTokens.inkMuted, fontSize = 11.5.sp)
        }
        // Only this middle section scrolls; the header and the action row stay fixed.
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(TeddTokens.rSm))
                    .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
                    .padding(12.dp),
            ) {
                Text(cat?.name ?: "Sans catégorie", color = TeddTokens.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                Text("Prévu ${money(item.planned, currency)}", color = TeddTokens.inkMuted, fontSize = 11.5.sp)
            }
            Column {
                Text("Montant réel", color = TeddTokens.inkMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                BasicTextField(
                    value = actual.value,
                    onValueChange = { onAmountChanged(actual, it) },
                    singleLine = true,
                    textStyle = TextStyle(color = TeddTokens.ink, fontSize = 28.sp, fontWeight = FontWeight.Medium),
                    cursorBrush = SolidColor(TeddTokens.limeStrong),
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(TeddTokens.rSm))
                        .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
                        .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    decorationBox = { inner -> AmountDecorationBox(actual, inner) },
                )
                // Payments already made through sub-expenses, and what is left to debit.
                if (alreadyPaid > 0L) {
                    val due = (actualValue.toLong() - alreadyPaid).coerceAtLeast(0L)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Déjà payé ${money(alreadyPaid, currency)} par les sous-dépenses · à débiter ${money(due, currency)}",
                        color = TeddTokens.inkMuted, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
                    )
                }
            }
            Column {
                Text("Débité du compte", color = TeddTokens.inkMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                FinanceAccountChips(accounts = accounts, selectedId = accountId.value, onSelect = { accountId.value = it })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text("Description", color = TeddTokens.inkMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    SimpleTextField(description.value) { onDescriptionChange(description, it) }
                }
                Column(Modifier.width(140.dp)) {
                    Text("Date", color = TeddTokens.inkMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    SimpleTextField(date.value) { onDateChange(date, it) }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.Top,
        ) {
            TeddButton("Annuler", onClick = onClose, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Md)
            // accountId is non-null whenever valid is true, and the button is enabled only then.
            TeddButton(
                "Valider la dépense",
                onClick = { onConfirm(actualValue.toLong(), accountId.value!!, date.value, description.value.ifBlank { item.name }, fundId.value) },
                kind = TeddButtonKind.Primary,
                size = TeddButtonSize.Md,
                enabled = valid,
                leadingIcon = checkIcon,
            )
        }
    }
}

@Composable
private fun SimpleTextField(
    value: String,
    onValueChange: (String) -> Unit,
) {
    // The height is fixed at 38dp, so the field below is single-line. Padding comes last, so the
    // 12dp inset sits inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = TeddTokens.ink, fontSize = 13.sp),
            singleLine = true,
            cursorBrush = SolidColor(TeddTokens.limeStrong),
        )
    }
}

// Accepts the input only if it consists of digits and decimal separators.
private fun onAmountChanged(actual: MutableState<String>, v: String) {
    // An empty string passes, since all() is true on it, so the amount can be cleared. Rejected
    // edits keep the previous value. isDigit() also accepts non-ASCII Unicode digits.
    if (v.all { it.isDigit() || it == '.' || it == ',' }) {
        actual.value = v
    }
}

// Shows a "0" placeholder while the amount is empty.
@Composable
private fun AmountDecorationBox(
    actual: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    if (actual.value.isEmpty()) {
        Text(text = "0", color = TeddTokens.inkMuted, fontSize = 28.sp)
    }
    // inner() must run even while the placeholder shows, or the text field and its cursor
    // disappear when empty.
    inner()
}

/**
 * Stores input unchanged, with no filtering, unlike onAmountChanged.
 */
private fun onAccountIdChange(
    accountId: MutableState<String>,
    it: String,
) {
    accountId.value = it
}

private fun onDescriptionChange(
    description: MutableState<String>,
    it: String,
) {
    description.value = it
}

private fun onDateChange(
    date: MutableState<String>,
    it: String,
) {
    date.value = it
}
