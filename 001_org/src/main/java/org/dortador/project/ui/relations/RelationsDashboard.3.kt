package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.relations.PersonView
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddClickable

// A single person row: avatar, name with optional stars, subtitle and a trailing slot.
@Composable
private fun PersonRow(ctx: RelCtx, view: PersonView, sub: String, stars: Boolean = false, trailing: @Composable () -> Unit) {
    // Keyed on ctx and view so the click lambda stays the same object across recompositions and
    // only changes when the person or context does.
    val open = remember(ctx, view) { { ctx.openPerson(view.id) } }
    // Clickable comes before padding, so the padded edge also responds to taps.
    Row(Modifier.fillMaxWidth().teddClickable(open).padding(vertical = 6.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        Avatar(view.data, 34.dp)
        // The weight lets the trailing slot keep its own width while the text takes the rest.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                // The weighted name takes only the space left after the stars, so a long name is
                // ellipsized and the stars stay visible.
                Text(view.data.name, style = TeddType.label.copy(fontSize = 14.sp), color = TeddTokens.ink, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (stars) Stars(view.data.importance, 11.dp)
            }
            Text(sub, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        trailing()
    }
}
