package org.dortador.project.ui.mindmap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Body of the new-map dialog: the title field, the template buttons and the create and cancel buttons.
@Composable
private fun CreateMapDialogContent(
    title: MutableState<String>,
    model: MindMapModel,
    onClose: () -> Unit,
) {
    // The fixed 440 dp width means the dialog does not resize with the title length or the number
    // of template buttons.
    Column(
        modifier = Modifier
            .width(440.dp)
            .background(TeddTokens.surfaceOverlay, RoundedCornerShape(TeddTokens.RLg))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RLg))
            .padding(TeddSpace.S6),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
    ) {
        Text("Nouvelle carte heuristique", color = TeddTokens.ink, style = TeddType.title2)
        // The title state belongs to the caller, so the typed text survives recomposition and the
        // caller decides when to reset it.
        TeddField(
            label = "Sujet central",
            value = title.value,
            onValueChange = { title.value = it },
            placeholder = "Ce que tu veux comprendre",
        )
        Text("Ou pars d'un gabarit :", color = TeddTokens.inkMuted, style = TeddType.caption)
        Row(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
            verticalAlignment = Alignment.Top,
        ) {
            // Each template button creates its map from that template's own central topic and
            // branches, ignoring whatever is typed in the field, then closes the dialog.
            TEMPLATES.forEach { (label, centre, branches) ->
                TeddButton(
                    text = label,
                    onClick = {
                        model.createMap(title = centre, branchLabels = branches)
                        onClose()
                    },
                    kind = TeddButtonKind.Secondary,
                    size = TeddButtonSize.Sm,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
            verticalAlignment = Alignment.Top,
        ) {
            // Créer is enabled only for a non-blank title; on click the map gets the typed title,
            // with "Sans titre" used if it is blank, and it is created before onClose runs.
            TeddButton(
                text = "Créer",
                onClick = {
                    model.createMap(title = title.value.ifBlank { "Sans titre" })
                    onClose()
                },
                kind = TeddButtonKind.Primary,
                enabled = title.value.isNotBlank(),
                modifier = Modifier.weight(1f),
            )
            // Cancel only closes the dialog: no map is created and the title state is left as it
            // is.
            TeddButton(text = "Annuler", onClick = onClose, kind = TeddButtonKind.Ghost)
        }
    }
}

/** Gabarits de cartes : libellé du bouton, sujet central, branches de premier niveau. */
private val TEMPLATES = listOf(
    Triple("HDI / Nielsen", "HDI — Heuristiques Nielsen", listOf("Visibilité du statut", "Correspondance système‑monde réel", "Contrôle utilisateur", "Cohérence", "Prévention des erreurs", "Reconnaître > se souvenir", "Flexibilité", "Design esthétique minimaliste", "Reconnaître et diagnostiquer")),
    Triple("Parcours d'onboarding", "Parcours d'onboarding", listOf("Découverte", "Inscription", "Activation", "Première valeur", "Rétention")),
    Triple("Audit de page", "Audit de page", listOf("Hiérarchie visuelle", "Lisibilité", "Accessibilité", "Performance perçue", "Appels à l'action")),
    Triple("Fonctionnalité", "Nouvelle fonctionnalité", listOf("Besoin utilisateur", "Solution proposée", "Alternatives envisagées", "Critères de succès")),
)
