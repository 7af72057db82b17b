package org.dortador.project.ui.card

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import org.dortador.project.card.BusinessCard
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// The form: the fields to edit, and a warning when a newer version arrived from
// another device while editing.
@Composable
private fun CardFormContent(
    card: BusinessCard,
    onChange: (BusinessCard) -> Unit,
    newerArrived: Boolean,
    onSave: () -> Unit,
    dirty: Boolean,
    onCancel: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        // Each field hands back a copy of the whole card with one property changed. The form keeps
        // no state of its own, so the caller must pass the result back in as card or the edit
        // won't show.
        TeddField("Nom", card.name, { onChange(card.copy(name = it)) }, placeholder = "Prénom et nom")
        TeddField("Titre", card.title, { onChange(card.copy(title = it)) }, placeholder = "Ce que tu fais")
        TeddField("Organisation", card.organization, { onChange(card.copy(organization = it)) },
            placeholder = "Entreprise, école… (optionnel)")
        TeddField("Phrase d'accroche", card.tagline, { onChange(card.copy(tagline = it)) },
            placeholder = "Une ligne sur toi (optionnel)")
        TeddField("Téléphone", card.phone, { onChange(card.copy(phone = it)) },
            keyboardType = KeyboardType.Phone, placeholder = "+223 …")
        TeddField("E-mail", card.email, { onChange(card.copy(email = it)) },
            keyboardType = KeyboardType.Email, placeholder = "toi@exemple.org")
        TeddField("Site web", card.website, { onChange(card.copy(website = it)) },
            keyboardType = KeyboardType.Uri, placeholder = "https://…")
        TeddField("Ville", card.location, { onChange(card.copy(location = it)) },
            placeholder = "Ville, pays")
        // All links share one string, separated by commas as the placeholder asks.
        TeddField("Autres liens", card.links, { onChange(card.copy(links = it)) },
            keyboardType = KeyboardType.Uri,
            placeholder = "LinkedIn, GitHub… séparés par une virgule")

        // This is only a notice. Saving stays possible and, as the text says, replaces the newer
        // version.
        if (newerArrived) {
            Text(
                "Une version plus récente est arrivée d'un autre appareil. " +
                    "Enregistrer la remplacera.",
                style = TeddType.caption,
                color = TeddTokens.inkMuted,
            )
        }

        Row(
            modifier = Modifier.padding(top = TeddSpace.S1),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        ) {
            // Both buttons are enabled only while dirty, so an unchanged form offers nothing to
            // save or cancel. newerArrived does not disable saving.
            TeddButton("Enregistrer", onClick = onSave, kind = TeddButtonKind.Primary, enabled = dirty, icon = "check")
            TeddButton("Annuler", onClick = onCancel, kind = TeddButtonKind.Ghost, enabled = dirty)
        }
    }
}
