package org.dortador.project.ui.mindmap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Placeholder shown when no map is open.
@Composable
private fun NoMapOpen(model: MindMapModel) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Width is capped at 420.dp so the centred text wraps on wide windows.
        Column(
            Modifier.widthIn(max = 420.dp).padding(TeddSpace.s6),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TeddIcon("mindmap", size = 40.dp, tint = TeddTokens.inkSubtle, strokeWidth = 1.25.dp)
            // The title follows the same empty check as the button, so "Choisis une carte" appears
            // only when maps exist.
            Text(
                if (model.maps.isEmpty()) "Aucune carte pour l'instant" else "Choisis une carte",
                style = TeddType.title2, color = TeddTokens.ink,
            )
            Text(
                "Tab ajoute un enfant, Maj+Tab un frère, Entrée modifie, Espace plie, " +
                    "les flèches se déplacent, Ctrl+molette zoome.",
                style = TeddType.caption, color = TeddTokens.inkMuted, textAlign = TextAlign.Center,
            )
            if (model.maps.isEmpty()) {
                // Only offered when no map exists; otherwise the list is there to pick from.
                // remember(model) keeps one click lambda per model across recompositions, and
                // clicking only sets model.creating.
                TeddButton(label = "Nouvelle carte", kind = TeddButtonKind.Primary,
                    leadingIcon = "plus", onClick = remember(model) { { model.creating = true } })
            }
        }
    }
}
