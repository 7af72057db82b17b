package org.dortador.project.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Pomodoro_item
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.focus.FocusModel

@Composable
private fun TaskRow(
    model: FocusModel, item: Pomodoro_item, modifier: Modifier, onFocus: () -> Unit,
) {
    // Any nonzero value of completed counts as done, not just 1.
    val done = item.completed != 0L
    // One shape serves clip, background and border, so the ripple and outline follow the same
    // corners.
    val rowShape = RoundedCornerShape(TeddTokens.RMd)

    // Tapping the row starts a Focus only for unfinished items, so a completed task cannot be
    // focused again without unchecking it first.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(TeddTokens.surface, rowShape)
            .border(1.dp, TeddTokens.line, rowShape)
            .clickable(enabled = !done, onClickLabel = "Lancer un Focus", onClick = onFocus)
            .padding(start = 4.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label names the action the tap performs, so it is the opposite of the current state.
        val toggleDesc = if (done) "Décocher" else "Cocher"
        // The checkbox stays clickable even when the item is done, while the row's own click is
        // disabled then. Unchecking a completed item is only possible here. The 40dp circle gives
        // a larger touch target around the 22dp mark.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .clickable(
                    onClickLabel = toggleDesc,
                    onClick = remember(model, item) { { model.toggleItem(item) } },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .background(
                        if (done) TeddTokens.lime else Color.Transparent,
                        CircleShape,
                    )
                    .border(
                        1.5.dp,
                        if (done) TeddTokens.lime else TeddTokens.lineStrong,
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (done) TeddIcon(
                    name = "check", size = 13.dp, tint = TeddTokens.onLime,
                )
            }
        }
        val meta = model.resolveMeta(item)
        // weight(1f) lets the title take the width left after the checkbox. Long titles stop at
        // two lines and end with an ellipsis.
        Text(
            text = meta.title,
            modifier = Modifier.weight(1f),
            style = TeddType.body.copy(
                textDecoration = if (done) TextDecoration.LineThrough else null,
            ),
            color = if (done) TeddTokens.inkSubtle else TeddTokens.ink,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
