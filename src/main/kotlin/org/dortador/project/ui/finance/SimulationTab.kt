/*
 * Draws the draft-budget tab, where each line's expression is evaluated by SimulationMath. The top
 * chip row selects a draft through onSelect. With no selection the tab shows an empty state and
 * stops, and otherwise it lists that draft's lines, shows their total and ends with a LineForm for
 * adding a line. LineForm holds its label and expression as local state and evaluates the
 * expression on each recomposition. The tab resets the form through a changing composition key
 * rather than by passing new initial values. SimulationNameDialog supplies the name and note for
 * both creating and renaming a draft.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Simulation
import com.valriza.db.Simulation_line
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Simulation tab: draft budgets whose lines are small expressions ("12 000 * 3", "15 % de 200 000"),
 * evaluated by [SimulationMath] and summed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SimulationTab(
    simulations: List<Simulation>,
    lines: List<Simulation_line>,
    selected: Simulation?,
    currency: String,
    compact: Boolean,
    onSelect: (String) -> Unit,
    onCreate: () -> Unit,
    onRename: (Simulation) -> Unit,
    onDuplicate: (Simulation) -> Unit,
    onDelete: (Simulation) -> Unit,
    onAddLine: (String, String, String) -> Unit,
    onEditLine: (Simulation_line, String, String) -> Unit,
    onDeleteLine: (Simulation_line) -> Unit,
    onMoveLine: (Simulation_line, Int) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(if (compact) TeddSpace.s4 else TeddSpace.s6),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            simulations.forEach { sim ->
                FilterChip(selected = sim.id == selected?.id, onClick = { onSelect(sim.id) }, label = { Text(sim.name) })
            }
            TeddButton("Nouveau brouillon", onClick = onCreate, leadingIcon = SimulationTabIcons.addIcon)
        }
        // Without a selected draft, the early return skips the header, the line list and the add
        // form, so the code below can treat selected as non-null.
        if (selected == null) {
            TeddEmptyState("Aucun brouillon", message = "Un brouillon chiffre un projet ligne par ligne avant d'y engager de l'argent.", cta = "Nouveau brouillon", onCta = onCreate)
            return@Column
        }
        // This draft's non-deleted lines, in order_index order, feed both the header total and the
        // list, so the total always covers exactly the rows shown.
        val mine = lines.filter { it.simulation_id == selected.id && it.is_deleted == 0L }.sortedBy { it.order_index }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(selected.name, color = TeddTokens.ink, style = TeddType.title2)
                selected.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = TeddTokens.inkMuted, style = TeddType.body) }
            }
            // The total is computed from the expression strings each time the tab draws, not read
            // from a stored sum.
            Text(fmtMoney(SimulationMath.total(mine.map { it.expression }), currency), color = TeddTokens.ink, style = TeddType.title2)
            TeddButton("Renommer", onClick = { onRename(selected) }, kind = TeddButtonKind.Ghost)
            TeddButton("Dupliquer", onClick = { onDuplicate(selected) }, kind = TeddButtonKind.Ghost)
            TeddButton("Supprimer", onClick = { onDelete(selected) }, kind = TeddButtonKind.Ghost)
        }
        // The edited line id is keyed by the draft id, so switching drafts clears it. It is a
        // single nullable value, so at most one line id is held at a time.
        val editingId = remember(selected.id) { mutableStateOf<String?>(null) }
        val content = SimulationItemContent(mine, currency, compact, onEditLine, editingId, onDeleteLine, onMoveLine)
        // With fill = false the list takes only the height its rows need, up to its weighted
        // share, so the add form stays directly under the last line.
        LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            // Rows are keyed by line id, so any per-row state follows its line when onMoveLine
            // reorders it.
            items(mine.size, key = { mine[it].id }) { index -> content(index) }
        }
        // The form clears itself after each added line, so several lines can be typed in a row.
        var formKey by remember(selected.id) { mutableStateOf(0) }
        // Incrementing formKey throws away LineForm's remembered label and expression, because
        // LineForm's remember calls have no keys and would otherwise keep the old text.
        androidx.compose.runtime.key(formKey) {
            LineForm(
                initialLabel = "",
                initialExpr = "",
                currency = currency,
                compact = compact,
                confirmLabel = "Ajouter la ligne",
                onConfirm = { label, expr -> onAddLine(selected.id, label, expr); formKey++ },
                onCancel = null,
            )
        }
    }
}

/** Label and expression of a line, with the evaluated amount shown live. */
@Composable
internal fun LineForm(
    initialLabel: String,
    initialExpr: String,
    currency: String,
    compact: Boolean,
    confirmLabel: String,
    onConfirm: (String, String) -> Unit,
    onCancel: (() -> Unit)?,
) {
    // The initial values are read only when the composable first enters the composition. Later
    // changes to initialLabel or initialExpr are ignored unless the caller wraps it in a new key.
    var label by remember { mutableStateOf(initialLabel) }
    var expr by remember { mutableStateOf(initialExpr) }
    // The expression is evaluated on every recomposition, so the preview updates with each
    // keystroke.
    val value = SimulationMath.evaluate(expr)
    TeddCard(Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.Bottom) {
            TeddField("Libellé", label, { label = it }, Modifier.weight(1f))
            TeddField("Montant ou calcul", expr, { expr = it }, Modifier.weight(if (compact) 1f else 1.4f), placeholder = "12 000 * 3")
        }
        Row(Modifier.fillMaxWidth().padding(top = TeddSpace.s2), verticalAlignment = Alignment.CenterVertically) {
            // There are three cases. A blank expression shows nothing, and a value SimulationMath
            // can evaluate shows "= amount". Anything else shows "Calcul illisible" in the danger
            // colour.
            Text(
                if (expr.isBlank()) "" else value?.let { "= " + fmtMoney(it, currency) } ?: "Calcul illisible",
                color = if (value == null && expr.isNotBlank()) TeddTokens.danger else TeddTokens.inkMuted,
                style = TeddType.caption, modifier = Modifier.weight(1f),
            )
            if (onCancel != null) TeddButton("Annuler", onClick = onCancel, kind = TeddButtonKind.Ghost)
            // Both values are trimmed before onConfirm. The button stays disabled while the label
            // is blank or the expression does not evaluate.
            TeddButton(
                confirmLabel,
                onClick = { onConfirm(label.trim(), expr.trim()) },
                kind = TeddButtonKind.Primary,
                enabled = label.isNotBlank() && value != null,
            )
        }
    }
}

/** One line: label, expression and its value, with move, edit and delete actions. */
@Composable
internal fun LineRow(
    line: Simulation_line,
    currency: String,
    compact: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(line.label, color = TeddTokens.ink, style = TeddType.bodyStrong)
            // On compact layouts only the label is shown, and the raw expression is hidden.
            if (!compact) Text(line.expression, color = TeddTokens.inkMuted, style = TeddType.caption)
        }
        // The amount is evaluated from the stored expression each time the row draws, not read
        // from a saved number.
        Text(fmtMoney(SimulationMath.evaluate(line.expression), currency), color = TeddTokens.ink, style = TeddType.body)
        TeddIconButton(onClick = onMoveUp) { TeddIcon("arrow-up", tint = TeddTokens.inkMuted) }
        TeddIconButton(onClick = onMoveDown) { TeddIcon("arrow-down", tint = TeddTokens.inkMuted) }
        TeddIconButton(onClick = onEdit) { TeddIcon("edit", tint = TeddTokens.inkMuted) }
        TeddIconButton(onClick = onDelete) { TeddIcon("trash", tint = TeddTokens.inkMuted) }
    }
}

/** Names a new draft, or renames [existing]. */
@Composable
fun SimulationNameDialog(existing: Simulation?, onDismiss: () -> Unit, onSave: (String, String?) -> Unit) {
    // State is keyed by existing, so moving from one draft to another, or to a new draft, refills
    // the fields.
    var name by remember(existing) { mutableStateOf(existing?.name ?: "") }
    var note by remember(existing) { mutableStateOf(existing?.note ?: "") }
    FinanceFormDialog(
        title = if (existing == null) "Nouveau brouillon" else "Renommer le brouillon",
        onDismiss = onDismiss,
        confirmEnabled = name.isNotBlank(),
        onConfirm = { onSave(name.trim(), note.trim().ifBlank { null }) },
    ) {
        TeddField("Nom", name, { name = it }, Modifier.fillMaxWidth(), placeholder = "Rentrée scolaire, toiture…")
        TeddField("Note", note, { note = it }, Modifier.fillMaxWidth())
    }
}
