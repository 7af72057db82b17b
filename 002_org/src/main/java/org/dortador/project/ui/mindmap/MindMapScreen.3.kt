package org.dortador.project.ui.mindmap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Mind_map
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// One entry in the list of mind maps: colour bar, title, linked skill/objective and a chevron.
@Composable
private fun MapRow(model: MindMapModel, map: Mind_map, selected: Boolean) {
    // A null skill_id, or an id with no match in model.skills, leaves skill null, so its part of
    // the caption is dropped instead of failing.
    val skill = map.skill_id?.let { sid -> model.skills.firstOrNull { it.id == sid } }
    val objective = map.objective_id?.let { oid -> model.objectives.firstOrNull { it.id == oid } }
    // Without a colour, the bar falls back to modNotes.
    val tint = map.color?.let(::parseHexColor) ?: TeddTokens.modNotes
    val shape = RoundedCornerShape(TeddTokens.rMd)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) TeddTokens.surfaceSunken else TeddTokens.surface, shape)
            .border(1.dp, if (selected) TeddTokens.lineStrong else TeddTokens.line, shape)
            .clickable { model.open(map.id) }
            .padding(horizontal = TeddSpace.s3, vertical = TeddSpace.s3),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .width(10.dp)
                .height(28.dp)
                .background(tint, RoundedCornerShape(TeddTokens.rFull))
        )

        // The weight takes the width left after the bar and the chevron, so long titles get an
        // ellipsis instead of pushing the chevron out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                map.title,
                style = TeddType.bodyStrong,
                color = TeddTokens.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // With both links this gives "Compétence : X · Objectif : Y". With neither, the list
            // is empty and joins to "", which the check below uses to skip the caption.
            val line = buildList {
                skill?.let { add("Compétence : ${it.name}") }
                objective?.let { add("Objectif : ${it.title}") }
            }.joinToString(" · ")

            if (line.isNotEmpty()) {
                Text(
                    line,
                    style = TeddType.caption,
                    color = TeddTokens.inkMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        TeddIcon("chevron-right", size = 14.dp, tint = TeddTokens.inkSubtle)
    }
}
