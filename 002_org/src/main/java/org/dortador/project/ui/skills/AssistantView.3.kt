package org.dortador.project.ui.skills

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Assistant_conversation
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Collapsible "recently deleted" section, which lists removed conversations
// with a restore button for each one.
@Composable
private fun ConversationTrash(model: AssistantModel) {
    // The section starts collapsed. Because this uses remember rather than rememberSaveable, it
    // collapses again when the composition is recreated.
    var open by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The header doubles as the toggle, and its count shows even when collapsed. Passing
        // indication = null means a tap shows no ripple.
        Text(
            if (open) "▾ Récemment supprimées · ${model.trash.size}"
            else "▸ Récemment supprimées · ${model.trash.size}",
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { open = !open },
        )
        // Rows are composed only while open. An empty trash still shows the header, with a count
        // of 0.
        if (open) model.trash.forEach { row: Assistant_conversation ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(start = 12.dp),
            ) {
                // weight(1f) gives the title the width left after the button, so a long title is
                // cut to one ellipsized line instead of pushing the button off the row.
                Text(
                    model.titleOf(row),
                    style = TeddType.body,
                    color = TeddTokens.inkMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Each button restores the row from its own iteration.
                TeddButton("Restaurer", icon = "undo",
                    kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm,
                    onClick = { model.restore(row) })
            }
        }
    }
}
