package org.dortador.project.ui.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valriza.db.Competence

import org.dortador.project.portfolio.CompetenceLevel
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Content drawn inside the TeddCard of a competence detail.
@Composable
private fun ColumnScope.competenceDetailContent(
    model: PortfolioModel,
    competence: Competence,
    crits: List<CriterionLine>,
    level: CompetenceLevel?,
) {
    // ── Niveau de la compétence ─────────────────────────────────────────────
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        // weight(1f) gives this column the leftover width, which keeps the criteria count at the
        // row's right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
            PfEyebrow("Niveau")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                // The colour dot appears only for an assessed level. Without a level, only the
                // muted "À évaluer" text is shown.
                if (level != null) Box(Modifier.size(10.dp).background(levelColor(level), CircleShape))
                Text(
                    text = level?.label ?: "À évaluer",
                    style = TeddType.title2,
                    color = if (level != null) TeddTokens.ink else TeddTokens.inkMuted,
                )
            }
        }
        // Décompte des critères
        Text(
            text = if (crits.isEmpty()) "aucun critère" else "${crits.size} critère${if (crits.size>1) "s" else ""}",
            style = TeddType.monoSm, color = TeddTokens.inkMuted,
        )
    }

    // ── Barre de répartition des niveaux ────────────────────────────────────
    Spacer(Modifier.height(TeddSpace.s4))
    val counts = model.distributionOf(competence.id)
    LevelDistributionBar(counts = counts, height = 8.dp)
    // Légende compacte sous la barre
    if (crits.isNotEmpty()) {
        // The bar above is always drawn, but the legend appears only when the competence has
        // criteria.
        Spacer(Modifier.height(TeddSpace.s3))
        val counts = model.distributionOf(competence.id)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4)) {
            // Iterates from index 3 down to 0 so the legend lists the highest level first. It
            // assumes the distribution holds at least four counts and that CompetenceLevel.of
            // accepts 0 through 3.
            for (i in 3 downTo 0) {
                // Levels with no criteria are left out of the legend, so it may show fewer than
                // four entries.
                if (counts[i] > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(Modifier.size(8.dp).background(levelColor(CompetenceLevel.of(i)), CircleShape))
                        Text(
                            "${counts[i]} ${CompetenceLevel.of(i).label.lowercase()}",
                            style = TeddType.caption, color = TeddTokens.inkMuted,
                        )
                    }
                }
            }
        }
    }

}
