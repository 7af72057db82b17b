package org.dortador.project.ui.finance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.valriza.db.Simulation_line

// Content of one simulation line: an inline edit form for the line being edited, a plain row otherwise.
private class SimulationItemContent(
    private val items: List<Any>,
    private val currency: String,
    private val compact: Boolean,
    private val onEditLine: (Simulation_line, String, String) -> Unit,
    private val editingId: MutableState<String?>,
    private val onDeleteLine: (Simulation_line) -> Unit,
    private val onMoveLine: (Simulation_line, Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        @Suppress("NAME_SHADOWING") var `$changed` = `$changed`
        // Bits 1-2 describe the item scope; when neither is set, ask the composer whether it
        // changed.
        if ((`$changed` and 0b0110) == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(`$this$items`)) {
                0b0100
            } else {
                0b0010
            }
        }
        // Bits 4-5 do the same for index.
        if ((`$changed` and 0b00110000) == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(index)) {
                0b0010_0000
            } else {
                0b0001_0000
            }
        }
        // The body runs unless the inputs are all reported unchanged; bit 0 set forces it to run.
        if (`$composer`.shouldExecute(`$changed` and 0b10010011 != 0b10010010, `$changed` and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$changed`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws ClassCastException if items holds anything but Simulation_line at index.
            val line = items[index] as Simulation_line
            // Separate replace groups for the form and the row keep either branch from reusing the
            // other's remembered slots.
            `$composer`.startReplaceGroup(1546715132)
            sourceInformation(`$composer`, "CN(line):SimulationTab.kt#yckjtv")
            // Only the line whose id equals editingId shows the form; every other line shows a
            // row.
            if (editingId.value == line.id) {
                `$composer`.startReplaceGroup(1546728151)
                sourceInformation(`$composer`, "253@12022L66,254@12125L20,250@11796L372")
                sourceInformationMarkerStart(`$composer`, -1474118607, "CC(remember):SimulationTab.kt#9igjgp")
                // Rebuilt whenever onEditLine, line or editingId changes, so the callback never
                // saves into a stale line.
                val onConfirm: (String, String) -> Unit = `$composer`.cache(
                    `$composer`.changed(onEditLine) or `$composer`.changed(line) or `$composer`.changed(editingId),
                ) {
                    { label, expr ->
                        onEditLine(line, label, expr)
                        // Clearing the id after saving turns this item back into a row.
                        editingId.value = null
                    }
                }
                sourceInformationMarkerEnd(`$composer`)
                sourceInformationMarkerStart(`$composer`, -1474115357, "CC(remember):SimulationTab.kt#9igjgp")
                // Only editingId is captured, so it is the only key.
                val onCancel: () -> Unit = `$composer`.cache(`$composer`.changed(editingId)) {
                    { editingId.value = null }
                }
                sourceInformationMarkerEnd(`$composer`)
                LineForm(
                    initialLabel = line.label,
                    initialExpr = line.expression,
                    currency = currency,
                    compact = compact,
                    confirmLabel = "Enregistrer",
                    onConfirm = onConfirm,
                    onCancel = onCancel,
                    false,
                    `$composer`,
                    0b0110_0000_0000_0000,
                    0b1000_0000,
                )
                `$composer`.endReplaceGroup()
            } else {
                `$composer`.startReplaceGroup(1547141815)
                sourceInformation(
                    `$composer`,
                    "259@12333L23,260@12393L22,261@12448L24,262@12507L24,257@12214L340",
                )
                sourceInformationMarkerStart(`$composer`, -1474108698, "CC(remember):SimulationTab.kt#9igjgp")
                // Setting the id puts this line in edit mode and takes any other line out, since
                // editingId holds one id.
                val onEdit: () -> Unit = `$composer`.cache(
                    `$composer`.changed(editingId) or `$composer`.changed(line),
                ) {
                    { editingId.value = line.id }
                }
                sourceInformationMarkerEnd(`$composer`)
                sourceInformationMarkerStart(`$composer`, -1474106779, "CC(remember):SimulationTab.kt#9igjgp")
                val onDelete: () -> Unit = `$composer`.cache(
                    `$composer`.changed(onDeleteLine) or `$composer`.changed(line),
                ) {
                    { onDeleteLine(line) }
                }
                sourceInformationMarkerEnd(`$composer`)
                sourceInformationMarkerStart(`$composer`, -1474105017, "CC(remember):SimulationTab.kt#9igjgp")
                // An offset of -1 moves the line up and 1 moves it down.
                val onMoveUp: () -> Unit = `$composer`.cache(
                    `$composer`.changed(onMoveLine) or `$composer`.changed(line),
                ) {
                    { onMoveLine(line, -1) }
                }
                sourceInformationMarkerEnd(`$composer`)
                sourceInformationMarkerStart(`$composer`, -1474103129, "CC(remember):SimulationTab.kt#9igjgp")
                val onMoveDown: () -> Unit = `$composer`.cache(
                    `$composer`.changed(onMoveLine) or `$composer`.changed(line),
                ) {
                    { onMoveLine(line, 1) }
                }
                sourceInformationMarkerEnd(`$composer`)
                LineRow(
                    line = line,
                    currency = currency,
                    compact = compact,
                    onEdit = onEdit,
                    onDelete = onDelete,
                    onMoveUp = onMoveUp,
                    onMoveDown = onMoveDown,
                    `$composer`,
                    0b1110 and ((0b1110 and `$changed`) shr 0b0011),
                )
                `$composer`.endReplaceGroup()
            }
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the output from the previous composition is kept.
            `$composer`.skipToGroupEnd()
        }
    }
}
