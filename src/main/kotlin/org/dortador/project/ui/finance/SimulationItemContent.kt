package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valriza.db.Simulation_line

// Content of one simulation line: an inline edit form for the line being edited, a plain row otherwise.
internal class SimulationItemContent(
    private val items: List<Simulation_line>,
    private val currency: String,
    private val compact: Boolean,
    private val onEditLine: (Simulation_line, String, String) -> Unit,
    private val editingId: MutableState<String?>,
    private val onDeleteLine: (Simulation_line) -> Unit,
    private val onMoveLine: (Simulation_line, Int) -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
        val line = items[index]
        // Only the line whose id equals editingId shows the form; every other line shows a
        // row.
        if (editingId.value == line.id) {
            LineForm(
                initialLabel = line.label,
                initialExpr = line.expression,
                currency = currency,
                compact = compact,
                confirmLabel = "Enregistrer",
                onConfirm = { label, expr ->
                    onEditLine(line, label, expr)
                    // Clearing the id after saving turns this item back into a row.
                    editingId.value = null
                },
                onCancel = { editingId.value = null },
            )
        } else {
            // Setting the id puts this line in edit mode and takes any other line out, since
            // editingId holds one id. An offset of -1 moves the line up and 1 moves it down.
            LineRow(
                line = line,
                currency = currency,
                compact = compact,
                onEdit = { editingId.value = line.id },
                onDelete = { onDeleteLine(line) },
                onMoveUp = { onMoveLine(line, -1) },
                onMoveDown = { onMoveLine(line, 1) },
            )
        }
    }
}
