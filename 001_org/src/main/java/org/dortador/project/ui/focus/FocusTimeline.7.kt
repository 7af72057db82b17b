package org.dortador.project.ui.focus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Time_block
import org.dortador.project.db.repo.TimeScale
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Lays out a timeline block's time range, status and action buttons.
@Composable
private fun TimelineBlockSheet(block: Time_block, look: BlockLook, state: TimelineState) {
    val start = block.start_min.toInt()
    // The duration shown below is end minus start, e.g. 540 and 600 give 60 minutes.
    val end = block.end_min.toInt()
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
    ) {
        Text(block.title, style = TeddType.bodyStrong, color = TeddTokens.ink)
        Text(
            "${TimeScale.label(start)} – ${TimeScale.label(end)} · ${TimeScale.duration(end - start)} · " +
                if (block.item_id != null) "tâche du jour" else "action libre",
            style = TeddType.mono,
            color = TeddTokens.inkMuted,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // This colour is shared by the icon and the label, so every BlockLook value needs a
            // branch here.
            val col = when (look) {
                BlockLook.Due -> TeddTokens.warning
                BlockLook.Done -> TeddTokens.success
                BlockLook.Missed -> TeddTokens.danger
                BlockLook.Planned -> TeddTokens.inkMuted
            }
            TeddIcon(look.icon, size = 14.dp, tint = col)
            Text(look.label, style = TeddType.label, color = col)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2), verticalAlignment = Alignment.Top) {
            // Once the status is "done" this button turns Secondary and is disabled, so a finished
            // block cannot be confirmed "done" a second time; the other two states stay reachable.
            TeddButton(
                "Fait",
                { state.confirm(block, "done") },
                Modifier.weight(1f),
                kind = if (block.status == "done") TeddButtonKind.Secondary else TeddButtonKind.Primary,
                enabled = block.status != "done",
                icon = "check",
            )
            // Disabled only while the status is already "missed", mirroring the "Fait" button.
            TeddButton("Pas fait", { state.confirm(block, "missed") }, Modifier.weight(1f), enabled = block.status != "missed", icon = "x")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S1), verticalAlignment = Alignment.CenterVertically) {
            // Any status other than "planned", including strings outside the three used here,
            // offers the reset.
            if (block.status != "planned") {
                TeddButton("Remettre à prévu", { state.confirm(block, "planned") }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
            }
            TeddButton("Modifier", { state.edit(block) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "edit")
            // Takes the leftover width so "Supprimer" sits at the far end of the row.
            Spacer(Modifier.weight(1f))
            TeddButton("Supprimer", { state.delete(block) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "trash")
        }
    }
}
