package org.dortador.project.ui.mindmap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Superpose la barre de chemin, les contrôles de zoom et le bouton de révision. */
@Composable
private fun CanvasOverlays(model: MindMapModel, camera: MindMapCamera, compact: Boolean) {
    Box(Modifier.fillMaxSize()) {
        // Chemin de la racine jusqu'à la sélection (masqué en mode compact).
        model.selectedId?.let { selected ->
            if (!compact) {
                val path = model.layout.pathTo(selected)
                // A path of one entry means the root itself is selected, so no bar is shown.
                if (path.size > 1) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(TeddSpace.S3)
                            .background(TeddTokens.surface.copy(alpha = 0.92f), RoundedCornerShape(TeddTokens.RSm))
                            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RSm))
                            .padding(horizontal = TeddSpace.S3, vertical = TeddSpace.S1),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        path.forEachIndexed { index, id ->
                            val text = model.nodes.firstOrNull { it.id == id }?.text
                                ?.takeIf { it.isNotBlank() } ?: "…"
                            // Labels are cut at 28 characters. A 30-character label shows its
                            // first 28 plus "…". Blank or unknown text shows only "…".
                            Text(
                                "${text.take(28)}${if (text.length > 28) "…" else ""}",
                                style = TeddType.caption,
                                color = if (index == path.lastIndex) TeddTokens.ink else TeddTokens.inkMuted,
                                modifier = Modifier.clickable {
                                    model.select(id)
                                    // Selecting alone does not move the camera; centerRequest asks
                                    // for the node to be brought into view.
                                    model.centerRequest = id
                                },
                            )
                            // Chevrons go between entries only, never after the last one.
                            if (index < path.lastIndex) {
                                TeddIcon("chevron-right", size = 12.dp, tint = TeddTokens.inkSubtle,
                                    modifier = Modifier.padding(horizontal = 2.dp))
                            }
                        }
                    }
                }
            }
        }

        // Contrôles de zoom.
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(TeddSpace.S3),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S1),
            horizontalAlignment = Alignment.Start,
        ) {
            // Centre de la zone visible, point fixe des zooms par bouton.
            val center = remember(camera) {
                { Offset(camera.viewport.width / 2f, camera.viewport.height / 2f) }
            }
            // 1.25 and 0.8 are reciprocal (1.25 × 0.8 = 1.0), so one zoom-in followed by one
            // zoom-out restores the scale. The center is read at click time, so it follows
            // viewport resizes.
            ZoomButton("zoom-in") { camera.zoomAt(center(), 1.25f) }
            ZoomButton("zoom-out") { camera.zoomAt(center(), 0.8f) }
            // A counter rather than a flag: every press yields a new value, so pressing "fit"
            // twice still triggers twice.
            ZoomButton("fit") { model.fitRequest += 1 }
        }

        // Aide discrète (hors mode compact).
        if (!compact && model.totalCount < 15 && model.lastDeletion == null && !model.revision) {
            Text(
                "Touche un nœud · Tab : enfant · Maj+Tab : frère · Entrée : modifier · Espace : plier · Suppr : supprimer · double-clic : modifier",
                style = TeddType.caption,
                color = TeddTokens.inkSubtle,
                modifier = Modifier.align(Alignment.BottomStart).padding(TeddSpace.S3),
            )
        }

        // Bouton de révision.
        if (model.revision) {
            TeddButton(
                text = "Révéler",
                onClick = { model.revealNext() },
                kind = TeddButtonKind.Primary,
                size = TeddButtonSize.Md,
                leadingIcon = "eye",
                modifier = Modifier.align(Alignment.BottomCenter).padding(TeddSpace.S4),
            )
        }

        // Annulation d'une branche supprimée (5 s).
        model.lastDeletion?.let { deletion ->
            LaunchedEffect(deletion) {
                // The undo offer lasts 5000 ms, then the banner disappears unless another deletion
                // has replaced it.
                delay(5000L)
                // Identity check, not equality: clears only the deletion this timer was started
                // for. A newer deletion changes the effect key and gets its own full 5 s.
                if (model.lastDeletion === deletion) model.lastDeletion = null
            }
            Row(
                modifier = Modifier
                    .align(if (model.revision) Alignment.TopCenter else Alignment.BottomCenter)
                    .padding(TeddSpace.S4)
                    .background(TeddTokens.ink, RoundedCornerShape(TeddTokens.RMd))
                    .padding(horizontal = TeddSpace.S4, vertical = TeddSpace.S2),
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Branche supprimée", style = TeddType.body, color = TeddTokens.bg)
                Text(
                    "Annuler",
                    style = TeddType.bodyStrong,
                    color = TeddTokens.lime,
                    modifier = Modifier.clickable { model.undoDeletion() },
                )
            }
        }
    }
}
