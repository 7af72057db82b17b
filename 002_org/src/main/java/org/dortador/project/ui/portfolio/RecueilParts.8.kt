package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Competence
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTierBadge
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.portfolio.export.PortfolioDocumentBuilder

// Card content showing the competence followed in Focus: its name, hours and tier,
// or an unlink action when the followed competence was deleted.
@Composable
private fun ColumnScope.CompetenceFocusContent(
    skill: SkillLink?,
    model: PortfolioModel,
    c: Competence,
) {
    PfEyebrow("Compétence suivie dans Focus")
    Spacer(Modifier.height(6.dp))
    when {
        // Both levels are checked, so a null link and a link with no competence both fall through
        // to the deleted message below.
        skill?.skill != null -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Weight 1f gives the name the leftover width, pushing hours and badge to the row's
            // end.
            Text(skill.skill.name, style = TeddType.bodyStrong, color = TeddTokens.ink, modifier = Modifier.weight(1f))
            Text(
                PortfolioDocumentBuilder.fmtHours(skill.hours) + " de focus",
                style = TeddType.monoSm,
                color = TeddTokens.inkMuted,
            )
            // No badge is drawn when the tier is null.
            skill.tier?.let { TeddTierBadge(it) }
        }
        else -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            Text(
                "La compétence suivie a été supprimée.",
                style = TeddType.body,
                color = TeddTokens.inkMuted,
                modifier = Modifier.weight(1f),
            )
            TeddButton(
                text = "Délier",
                onClick = remember(model, c) { { model.unlinkSkill(c) } },
                kind = TeddButtonKind.Ghost,
                size = TeddButtonSize.Sm,
            )
        }
    }
}
