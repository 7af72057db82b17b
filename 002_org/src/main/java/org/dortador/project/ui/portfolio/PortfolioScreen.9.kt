package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.valriza.db.Portfolio_piece
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddFilterChip
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.admin.slugify

// Content of the publish-piece dialog card: the piece title, the publish or
// mark-as-published choices, the site address field and the related buttons.
@Composable
private fun ColumnScope.PublishPieceCardContent(
    piece: Portfolio_piece,
    supra: Boolean,
    slugState: MutableState<String>,
    model: PortfolioModel,
    langState: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s4)) {
        Text(piece.title, color = TeddTokens.ink, style = TeddType.bodyStrong)
        // Only this branch can call publishOnSite; otherwise the card offers nothing but
        // markPublished.
        if (supra) {
            Text(
                "Le site reçoit une copie figée de la pièce, images comprises. Modifier la pièce ensuite ne change rien au site tant que tu ne la republies pas.",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                verticalAlignment = Alignment.Top,
            ) {
                // The selected language is shared by both chips, the path preview and the publish
                // call.
                TeddFilterChip(
                    text = "Français",
                    selected = pieceDialogLang(langState) == "fr",
                    onClick = { setPieceDialogLang(langState, "fr") },
                )
                TeddFilterChip(
                    text = "English",
                    selected = pieceDialogLang(langState) == "en",
                    onClick = { setPieceDialogLang(langState, "en") },
                )
            }
            TeddField(
                label = "Adresse sur le site",
                value = pieceDialogSlug(slugState),
                onValueChange = { onPieceDialogSlugChanged(slugState, it) },
                placeholder = "mon-projet",
            )
            if (pieceDialogSlug(slugState).isNotEmpty()) {
                // The preview runs the slug through the same slugify as the Publier click, so the
                // shown path matches what publishOnSite receives, with the chosen language as
                // prefix, e.g. "/fr/portfolio/<slug>".
                val path = "/${pieceDialogLang(langState)}/portfolio/${slugify(pieceDialogSlug(slugState))}"
                Text(path, color = TeddTokens.inkMuted, style = TeddType.caption)
            }
            // Copied to a local so the null check smart-casts; a property read on model cannot be
            // smart-cast.
            val publishError = model.publishError
            if (publishError != null) {
                Text(publishError, color = TeddTokens.danger, style = TeddType.caption)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                verticalAlignment = Alignment.Top,
            ) {
                TeddButton(
                    text = if (model.publishBusy) "Publication…" else "Publier",
                    onClick = {
                        model.publishOnSite(piece, pieceDialogLang(langState), slugify(pieceDialogSlug(slugState)))
                    },
                    kind = TeddButtonKind.Publish,
                    enabled = !model.publishBusy && pieceDialogSlug(slugState).isNotEmpty(),
                )
                // Also disabled while busy, so publishing is not cleared in the middle of a
                // publish.
                TeddButton(text = "Annuler", onClick = { model.publishing = null }, kind = TeddButtonKind.Ghost, enabled = !model.publishBusy)
            }
        } else {
            Text(
                "Publier sur le site demande d'être connecté au serveur avec le compte qui tient le site (Réglages). Ici, tu peux seulement marquer la pièce comme publiée.",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                verticalAlignment = Alignment.Top,
            ) {
                TeddButton(
                    text = "Marquer comme publiée",
                    onClick = { model.markPublished(piece, true) },
                )
                TeddButton(text = "Annuler", onClick = { model.publishing = null }, kind = TeddButtonKind.Ghost)
            }
        }
    }
}
