package org.dortador.project.ui.relations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.relations.Circle
import org.dortador.project.relations.PersonView
import org.dortador.project.relations.RelationDates
import org.dortador.project.relations.RelationScore
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Card body for one person, in three blocks: identity, relationship score, then footer. Being a
 * ColumnScope extension, each block stacks straight into the caller's Column.
 */
@Composable
private fun ColumnScope.personCardContent(
    v: PersonView,
    circle: Circle,
) {
    // ── Identité ──────────────────────────────────────────────────────────
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        Avatar(v.data, size = 44.dp)
        // Weight makes the name column take whatever width the avatar and stars leave, so a long
        // name ellipsizes instead of pushing the stars off.
        Column(Modifier.weight(1f)) {
            Text(
                v.data.name,
                style = TeddType.bodyStrong,
                color = TeddTokens.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(
                    Modifier
                        .size(7.dp)
                        .background(circle.color, CircleShape),
                )
                // Blank parts are dropped so no stray " · " appears; if both are blank the caption
                // is empty.
                Text(
                    listOf(circle.label, v.data.role).filter { it.isNotBlank() }.joinToString(" · "),
                    style = TeddType.caption,
                    color = TeddTokens.inkMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Stars(v.data.importance, dotSize = 11.dp)
    }

    // ── Note relationnelle ────────────────────────────────────────────────
    Row(
        modifier = Modifier.padding(top = TeddSpace.s3),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
    ) {
        Text(
            RelationScore.format(v.score.note),
            style = TeddType.title1.copy(fontSize = 26.sp),
            color = TeddTokens.ink,
        )
        TrendText(v.score.trend, modifier = Modifier.padding(bottom = 4.dp))
        // Empty weighted spacer pushes the tier label to the right edge.
        Box(Modifier.weight(1f))
        Text(
            v.score.tier.label.uppercase(),
            style = TeddType.overline,
            color = TeddTokens.inkMuted,
            modifier = Modifier.padding(bottom = 5.dp),
        )
    }
    Meter(
        v.score.tierProgress,
        color = circle.color,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
    )
    // A null next tier hides the "next tier at" line entirely.
    v.score.tier.next?.let {
        Text(
            "${it.label} à ${it.min}",
            style = TeddType.caption,
            color = TeddTokens.inkSubtle,
            modifier = Modifier.padding(top = 4.dp),
        )
    }

    // ── Pied : dernier contact · anniversaire · savoir ────────────────────
    Row(
        modifier = Modifier.padding(top = TeddSpace.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        // With no recorded contact, silenceDays is not shown; a fixed "never contacted" label
        // replaces it.
        val contactLabel =
            if (v.score.lastContact == null) "Jamais contactée"
            else "Contact : ${RelationDates.ago(v.score.silenceDays)}"
        // Only this label is weighted, so it absorbs the squeeze and ellipsizes while the birthday
        // and counter keep their width.
        Text(
            contactLabel,
            style = TeddType.caption.copy(fontWeight = if (v.score.overdue) FontWeight(560) else FontWeight.Normal),
            color = if (v.score.overdue) TeddTokens.danger else TeddTokens.inkMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // No birthday line when formatBirthday returns null.
        RelationDates.formatBirthday(v.data.birthday)?.let {
            Text(it, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1)
        }
        Text(
            "${v.knowledge.known}/${v.knowledge.total}",
            style = TeddType.monoSm,
            color = TeddTokens.inkMuted,
        )
    }
}
