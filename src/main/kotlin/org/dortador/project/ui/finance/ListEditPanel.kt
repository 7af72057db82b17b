package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.valriza.db.Expense_list
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddDateField
import org.dortador.project.ui.TeddField
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

private val trashIcon: @Composable () -> Unit = { TeddIcon("trash", size = 13.dp, color = TeddTokens.onAction, strokeWidth = 2.dp) }

/**
 * Identical to MarkItemDonePanel.kt's checkIcon; each file keeps its own private copy.
 */
private val checkIcon: @Composable () -> Unit = { TeddIcon("check", size = 13.dp, color = TeddTokens.onAction, strokeWidth = 2.2.dp) }

private val RECURRENCES = listOf(
    "once" to "Une fois", "weekly" to "Chaque semaine", "biweekly" to "Toutes les 2 semaines",
    "monthly" to "Chaque mois", "quarterly" to "Chaque trimestre", "yearly" to "Chaque année",
)

/** Creates or edits an expense list: name, description, date, and how it starts over. */
@Composable
fun ListEditPanel(
    existing: Expense_list?,
    onDismiss: () -> Unit,
    onSave: (ListDraft) -> Unit,
    onDelete: (() -> Unit)?,
) {
    var name by remember(existing) { mutableStateOf(existing?.name ?: "") }
    var description by remember(existing) { mutableStateOf(existing?.description ?: "") }
    var date by remember(existing) { mutableStateOf(existing?.date ?: "") }
    var recurrence by remember(existing) { mutableStateOf(existing?.recurrence ?: "once") }
    var resetMode by remember(existing) { mutableStateOf(existing?.reset_mode ?: "reset") }
    var confirmDelete by remember(existing) { mutableStateOf(false) }
    FinanceFormDialog(
        title = if (existing == null) "Nouvelle liste" else "Modifier la liste",
        onDismiss = onDismiss,
        confirmEnabled = name.isNotBlank(),
        onConfirm = {
            onSave(ListDraft(name.trim(), description.trim().ifBlank { null }, existing?.status ?: "active", date.ifBlank { null }, recurrence, resetMode))
        },
        extraActions = {
            if (onDelete != null) {
                // Two taps: the first arms the button.
                TeddButton(
                    if (confirmDelete) "Confirmer" else "Supprimer",
                    onClick = { if (confirmDelete) onDelete() else confirmDelete = true },
                    kind = TeddButtonKind.Danger, leadingIcon = trashIcon,
                )
            }
        },
    ) {
        TeddField("Nom", name, { name = it }, Modifier.fillMaxWidth(), placeholder = "Courses du mois")
        TeddField("Description", description, { description = it }, Modifier.fillMaxWidth())
        TeddDateField("Date", date, { date = it }, Modifier.fillMaxWidth(), placeholder = "Aucune")
        FinanceChoice("Récurrence", RECURRENCES.map { it.first }, recurrence, { k -> RECURRENCES.first { it.first == k }.second }) { recurrence = it }
        if (recurrence != "once") {
            FinanceChoice("À chaque échéance", listOf("reset", "recreate"), resetMode, { if (it == "reset") "Décocher les articles" else "Archiver puis repartir" }) { resetMode = it }
        }
    }
}
