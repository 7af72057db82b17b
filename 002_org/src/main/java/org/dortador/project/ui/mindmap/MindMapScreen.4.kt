package org.dortador.project.ui.mindmap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Gabarits de départ (modèles de cartographie).
private val TEMPLATES = listOf(
    Triple("Plan de leçon", "Thème de la leçon", listOf("Objectifs", "Déroulé", "Supports", "Évaluation")),
    Triple("Révision", "Matière à réviser", listOf("Notions clés", "Exercices", "Points faibles")),
    Triple("Projet", "Le projet", listOf("But", "Étapes", "Ressources", "Échéances")),
)

// ─── États vides ────────────────────────────────────────────────────────────

@Composable
private fun EmptyMaps(model: MindMapModel) {
    // Offers two ways to start: a blank map through the creating flag, or a template through
    // createFromTemplate.
    Column(
        Modifier.fillMaxWidth().padding(top = TeddSpace.s4),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        Text("Ta première carte", color = TeddTokens.ink, style = TeddType.title2)
        Text(
            "Un sujet au centre, des branches autour, des notes dans les nœuds. " +
                "Pars d'une page blanche, d'un gabarit, ou convertis une compétence depuis sa fiche.",
            color = TeddTokens.inkMuted, style = TeddType.body,
        )
        // This only sets the model's creating flag; no map is made here.
        TeddButton(
            label = "Nouvelle carte",
            onClick = { model.setCreating(true) },
            kind = TeddButtonKind.Primary,
            icon = "plus",
        )
        Text(
            "GABARITS",
            color = TeddTokens.inkMuted, style = TeddType.overline,
            modifier = Modifier.padding(top = TeddSpace.s2),
        )
        // Each entry is (display name, root title, branch labels). Only the name and branches are
        // shown; tapping the row passes the title and branches to createFromTemplate, so the name
        // never reaches the new map.
        TEMPLATES.forEach { (name, title, branches) ->
            Row(
                Modifier.fillMaxWidth()
                    .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rMd))
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rMd))
                    .clickable { model.createFromTemplate(title, branches) }
                    .padding(TeddSpace.s3),
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TeddIcon("mindmap", size = 16.dp, tint = TeddTokens.modNotes)
                // weight(1f) gives the text all the width left after the fixed 16 dp icon, so long
                // previews shrink instead of pushing the row.
                Column(Modifier.weight(1f)) {
                    Text(name, color = TeddTokens.ink, style = TeddType.bodyStrong)
                    // The branches are previewed on one line, e.g. "Objectifs · Déroulé · Supports
                    // · Évaluation", and cut with an ellipsis when too wide.
                    Text(
                        branches.joinToString(" · "),
                        color = TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = TeddType.caption,
                    )
                }
            }
        }
    }
}

/**
 * Shows only the folder name and offers no action, unlike EmptyMaps.
 */
@Composable
private fun EmptyFolder(folder: String) {
    Column(
        Modifier.fillMaxWidth().padding(top = TeddSpace.s4),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Dossier vide", color = TeddTokens.ink, style = TeddType.title2)
        Spacer(Modifier.height(TeddSpace.s2))
        Text("« $folder » ne contient pas encore de carte.", color = TeddTokens.inkMuted, style = TeddType.body)
    }
}

@Composable
private fun EmptyState(text: String) {
    // Centred in the space left after the top padding.
    Box(Modifier.fillMaxSize().padding(top = TeddSpace.s6), contentAlignment = Alignment.Center) {
        Text(text, color = TeddTokens.inkMuted, style = TeddType.body)
    }
}
