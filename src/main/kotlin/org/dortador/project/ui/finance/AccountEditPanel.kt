/*
 * Shows a form dialog that edits an account's fields as text, seeded from an existing account or
 * from defaults, and passes one AccountDraft to onSave when confirmed. Every input is its own
 * state remembered with existing as key, so opening the panel on another account, or on none,
 * discards the typed values and seeds them again. Amount texts are parsed only at confirm time.
 * Deleting takes two clicks: the first arms confirmDelete and the second calls onDelete.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.valriza.db.Finance_account
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField

/**
 * Pairs of stored key and shown label: the key goes into type and the draft, and the label is used
 * only by the type picker.
 */
private val ACCOUNT_TYPES = listOf("checking" to "Courant", "savings" to "Épargne", "mobile" to "Mobile", "card" to "Carte", "cash" to "Espèces")
private val ACCOUNT_COLORS = listOf("#6366F1", "#10B981", "#22D3EE", "#F59E0B", "#EC4899", "#6F7D8C")

/**
 * Creates or edits an account. Changing the balance of an existing account sets it as typed (a
 * correction), without a transaction.
 */
@Composable
fun AccountEditPanel(
    existing: Finance_account?,
    onDismiss: () -> Unit,
    onSave: (AccountDraft) -> Unit,
    onDelete: (() -> Unit)?,
) {
    var name by remember(existing) { mutableStateOf(existing?.name ?: "") }
    var type by remember(existing) { mutableStateOf(existing?.type ?: "checking") }
    var currency by remember(existing) { mutableStateOf(existing?.currency ?: "XOF") }
    // The balance is edited as text; at save, a blank or unparsable value becomes 0L.
    var balance by remember(existing) { mutableStateOf(existing?.balance?.toString() ?: "") }
    var color by remember(existing) { mutableStateOf(existing?.color ?: ACCOUNT_COLORS.first()) }
    var bank by remember(existing) { mutableStateOf(existing?.bank ?: "") }
    var last4 by remember(existing) { mutableStateOf(existing?.last4 ?: "") }
    // Unlike the balance, a blank or unparsable threshold stays null in the draft.
    var low by remember(existing) { mutableStateOf(existing?.low_threshold?.toString() ?: "") }
    var high by remember(existing) { mutableStateOf(existing?.high_threshold?.toString() ?: "") }
    var confirmDelete by remember(existing) { mutableStateOf(false) }
    // Confirm needs a name with at least one non-blank character. The icon has no input here, so
    // an existing account keeps its own and a new one gets "wallet".
    FinanceFormDialog(
        title = if (existing == null) "Nouveau compte" else "Modifier le compte",
        onDismiss = onDismiss,
        confirmEnabled = name.isNotBlank(),
        onConfirm = {
            onSave(
                AccountDraft(
                    name = name.trim(), type = type, currency = currency, balance = parseAmount(balance) ?: 0L,
                    icon = existing?.icon ?: "wallet", color = color,
                    bank = bank.trim().ifBlank { null }, last4 = last4.trim().ifBlank { null },
                    lowThreshold = parseAmount(low), highThreshold = parseAmount(high),
                ),
            )
        },
        extraActions = {
            if (onDelete != null) {
                // With onDelete null, as for a new account, no delete button is shown; otherwise
                // the label switches to "Confirmer" once armed.
                TeddButton(
                    if (confirmDelete) "Confirmer" else "Supprimer",
                    onClick = { if (confirmDelete) onDelete() else confirmDelete = true },
                    kind = TeddButtonKind.Danger,
                )
            }
        },
    ) {
        TeddField("Nom", name, { name = it }, Modifier.fillMaxWidth())
        // A stored type that is not in ACCOUNT_TYPES is shown by its raw key.
        FinanceChoice("Type", ACCOUNT_TYPES.map { it.first }, type, { k -> ACCOUNT_TYPES.firstOrNull { it.first == k }?.second ?: k }) { type = it }
        FinanceChoice("Devise", listOf("XOF", "EUR", "USD"), currency, { it }) { currency = it }
        FinanceAmountField(if (existing == null) "Solde de départ" else "Solde", balance, { balance = it })
        FinanceChoice("Couleur", ACCOUNT_COLORS, color, { it }) { color = it }
        TeddField("Banque", bank, { bank = it }, Modifier.fillMaxWidth())
        // Non-digits are dropped and at most four digits kept; for example "12a345" becomes
        // "1234".
        TeddField("4 derniers chiffres", last4, { last4 = it.filter(Char::isDigit).take(4) }, Modifier.fillMaxWidth())
        FinanceAmountField("Seuil bas", low, { low = it })
        FinanceAmountField("Seuil haut", high, { high = it })
    }
}
