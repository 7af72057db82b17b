/*
 * Renders one task row from values the caller holds: a round checkbox, an optional colored dot, a
 * one-line title, and an optional caption line of meta entries followed by the due text. It keeps
 * no state, so a toggle only shows once the caller recomposes it with a new done.
 */
package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Ligne de tâche : case ronde, pastille facultative, titre (barré une fois fait), puis ses
 * [meta] et l'échéance [due], en rouge quand [isOverdue].
 */
@Composable
fun TeddTaskItem(
    title: String,
    done: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    due: String? = null,
    isOverdue: Boolean = false,
    meta: List<TeddMeta> = emptyList(),
    dotColor: Color? = null,
) {
    // Top alignment keeps the checkbox level with the title when the caption line makes the column
    // taller.
    Row(
        modifier.fillMaxWidth().padding(vertical = TeddSpace.s2),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        verticalAlignment = Alignment.Top,
    ) {
        // No value is passed on, so the caller derives the new state from its own done.
        TeddCheckbox(done, { onToggle() }, round = true)
        // weight(1f) gives the text the width left after the checkbox, so a long title ellipsizes
        // inside the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (dotColor != null) Box(Modifier.size(6.dp).background(dotColor, CircleShape))
                Text(
                    title,
                    color = if (done) TeddTokens.inkSubtle else TeddTokens.ink,
                    style = TeddType.body.copy(textDecoration = if (done) TextDecoration.LineThrough else null),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The caption line is composed only when it has something to show, so a bare task adds
            // no empty row and no 2dp gap.
            if (meta.isNotEmpty() || due != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                    meta.forEach { m ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            // Each entry's icon and text share one color, which is inkMuted unless
                            // the entry sets its own.
                            val c = m.color ?: TeddTokens.inkMuted
                            m.icon?.let { TeddIcon(it, size = 12.dp, color = c) }
                            Text(m.text, color = c, style = TeddType.caption, maxLines = 1)
                        }
                    }
                    // due always comes after the meta entries. isOverdue only changes its color
                    // and has no effect when due is null.
                    due?.let { Text(it, color = if (isOverdue) TeddTokens.danger else TeddTokens.inkMuted, style = TeddType.caption) }
                }
            }
        }
    }
}
