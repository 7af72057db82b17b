package org.dortador.project.ui.portfolio

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Competence
import org.dortador.project.portfolio.export.PortfolioDocumentBuilder
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTierBadge
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddCardShadow
import org.dortador.project.ui.teddClickable

// A single competence as a tile with its level, level distribution, criteria count and skill details.
@Composable
fun CompetenceRow(
    c: Competence, model: PortfolioModel, selected: Boolean, showFamily: Boolean,
    card: Boolean = false, onClick: () -> Unit,
) {
    val level = model.levelOf(c.id)
    val crits = model.criteriaOf(c.id)
    // Null when family_id has no entry in familiesById; the family caption is then skipped.
    val fam = model.familiesById[c.family_id]
    val skill = model.skillLinkOf(c)
    // One shape shared by shadow, border and click surface so their rounded corners line up.
    val rr = RoundedCornerShape(TeddTokens.rMd)
    // Compact tile: selection = filled surface + soft shadow. Card mode: surface, hairline border.
    Column(
        modifier = Modifier.fillMaxWidth()
            .then(if (selected) Modifier.teddCardShadow(rr) else Modifier)
            .then(if (card) Modifier.border(1.dp, TeddTokens.line, rr) else Modifier)
            .teddClickable(onClick, rr,
                if (!selected && !card) Color.Transparent else TeddTokens.surface,
                hover = if (!selected && !card) TeddTokens.surfaceSunken else TeddTokens.surface)
            .padding(horizontal = TeddSpace.s3, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            // Weight 1 gives the name column all leftover width, keeping the level badge pinned
            // right while a long name ellipsizes on one line.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    c.name, style = TeddType.bodyStrong, color = TeddTokens.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Shown only when the caller asks and the family resolves.
                if (showFamily && fam != null) {
                    Text(fam.name, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1)
                }
            }
            LevelBadge(level, Modifier, true)
        }

        // Distribution across the levels.
        LevelDistributionBar(model.distributionOf(c.id), Modifier, 4.dp)

        // Criteria count and skill link.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            // Plural only above one, so 0 gives "Aucun critère", 1 gives "1 critère" and 3 gives
            // "3 critères".
            val critText = when (crits.size) {
                0 -> "Aucun critère"
                else -> "${crits.size} critère${if (crits.size > 1) "s" else ""}"
            }
            // Weight 1 pushes the hours and tier badge to the right edge.
            Text(
                text = critText, style = TeddType.monoSm.copy(fontSize = 11.sp),
                color = TeddTokens.inkMuted, modifier = Modifier.weight(1f),
            )
            // Hours in mono plus the tier badge.
            if (skill != null) {
                Text(
                    text = PortfolioDocumentBuilder.fmtHours(skill.hours),
                    style = TeddType.monoSm.copy(fontSize = 11.sp),
                    color = TeddTokens.inkMuted,
                )
                // Hours show for any linked skill; the tier badge only when the skill has a tier.
                skill.tier?.let { TeddTierBadge(it) }
            }
        }
    }
}
