package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.dortador.project.server.ServerSite
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.TeddVisibility
import org.dortador.project.ui.TeddVisibilityBadge

// Photo slots of the site: slot number, then title and hint shown in the photos card.
private val PHOTOS: List<Pair<Int, Pair<String, String>>> = listOf(
    1 to ("Qui est-elle ?" to "Paysage. En tête de page et partout où la marque apparaît."),
    2 to ("Photo de la page d'accueil" to "Portrait. Au-dessus du mot Bonjour, à droite."),
    3 to ("Photo du guide" to "Portrait. Seulement si tu regarderas le bouton guide."),
    4 to ("Photo de la page contact" to "Portrait. En haut de la page de contact."),
    5 to ("Photo des tarifs" to "Portrait. En haut de la page des tarifs."),
    6 to ("Photo de logo" to "Carré. Les icônes téléchargeables, le favicon et le logo animé."),
    7 to ("Photo hors ligne" to "Carré. Affichée si le réseau manque sur ton téléphone."),
)

// Content of the photos card: one block per slot with its state and the choose/remove buttons.
@Composable
private fun photosCardContent(site: ServerSite, model: AdminModel, card: ColumnScope) = with(card) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "JPEG, PNG ou WebP, 6 Mo au plus, de préférence en portrait. Le site les réduit à la bonne taille.",
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
        )
        // A null picker means this device cannot choose images; the note explains why every choose
        // button below is disabled.
        if (TeddImagePicker.pick == null) {
            Text(
                "Cet appareil ne sait pas encore choisir une image : envoie tes photos depuis l'ordinateur, Android ou le navigateur.",
                style = TeddType.caption,
                color = TeddTokens.inkMuted,
            )
        }
        // Cards follow the order of PHOTOS, not of site.photos. A slot with no matching server
        // photo shows as empty, and if several share a slot, only the first is used.
        PHOTOS.forEach { (slot, copy) ->
            val photo = site.photos.firstOrNull { it.slot == slot }
            Column(
                verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        copy.first,
                        style = TeddType.bodyStrong,
                        color = TeddTokens.ink,
                        modifier = Modifier.weight(1f),
                    )
                    if (photo != null) TeddVisibilityBadge(TeddVisibility.Public, label = "En ligne")
                    else TeddTag("Aucune photo")
                }
                // Size and upload day are appended to the hint only when the slot holds a photo.
                Text(
                    if (photo != null)
                        "${copy.second} ${formatBytes(photo.size_bytes)}, envoyée le ${formatDay(photo.updated_at_ms)}."
                    else copy.second,
                    style = TeddType.caption,
                    color = TeddTokens.inkMuted,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                    verticalAlignment = Alignment.Top,
                ) {
                    TeddButton(
                        if (photo != null) "Remplacer" else "Choisir une photo",
                        { model.choosePhoto(slot) },
                        kind = if (photo != null) TeddButtonKind.Secondary else TeddButtonKind.Primary,
                        size = TeddButtonSize.Sm,
                        enabled = !model.busy && TeddImagePicker.pick != null,
                    )
                    if (photo != null) {
                        TeddButton(
                            "Retirer",
                            { model.removePhoto(slot) },
                            kind = TeddButtonKind.Ghost,
                            size = TeddButtonSize.Sm,
                            enabled = !model.busy,
                        )
                    }
                }
            }
        }
    }
}
