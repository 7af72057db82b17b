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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Skill_resource
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Collapsible "Récemment supprimées" list with a restore button per row. Collapsed by default. */
@Composable
private fun TrashBlock(model: ResourcesModel) {
    // Plain remember, not rememberSaveable, so the list collapses again when this composable
    // leaves composition or the activity is recreated.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The header shows the count even when collapsed, and toggles without a ripple.
        Text(
            (if (open) "▾ " else "▸ ") + "Récemment supprimées · ${model.trash.size}",
            style = TeddType.caption, color = TeddTokens.inkMuted,
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { open = !open },
        )
        if (open) {
            model.trash.forEach { r ->
                Row(
                    Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically,        // ui-craft: allow-literal
                    horizontalArrangement = Arrangement.spacedBy(10.dp),                                   // ui-craft: allow-literal
                ) {
                    // Icon is decorative, so it has no content description; the title next to it
                    // names the row.
                    TeddIcon(iconOf(r), contentDescription = null, size = 14.dp, color = TeddTokens.inkSubtle)      // ui-craft: allow-literal
                    // Weight 1f makes the title take the leftover width, so a long title
                    // ellipsizes on one line instead of pushing the restore button out of the row.
                    Text(r.title, style = TeddType.body, color = TeddTokens.inkMuted, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    TeddButton("Restaurer", { model.restore(r) }, leadingIcon = "undo",
                        kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
                }
            }
        }
    }
}
