package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddSpace

// ── Panneau Médias : galerie + photos ─────

/** Médias — galerie puis carte photos, espacement réduit en mode compact. */
@Composable
fun MediaPanel(model: AdminModel, compact: Boolean) {
    // Compact mode uses the smaller S4 gap; otherwise S5.
    Column(verticalArrangement = Arrangement.spacedBy(if (compact) TeddSpace.S4 else TeddSpace.S5)) {
        GalleryGrid(model, compact)
        PhotosCard(model, compact)
    }
}

/** Carte Exemples : nombre d'affiches d'exemple en base. */
@Composable
fun ExamplesCard(model: AdminModel) {
    // A null publication list counts as zero, so before the list loads the card shows the "none
    // present" text, the same as an empty base.
    val present = (model.publications ?: emptyList()).count { it.example }
    TeddCard(
        modifier = Modifier.fillMaxWidth(),
        title = "Exemples",
        icon = "edit",
        contentPadding = PaddingValues(TeddSpace.S5),
    ) {
        RubricHint("Affiches d'exemple posées pour pré-visualiser une rubrique vide (EN + FR). Déjà publiées ou déposées, elles ne sont pas touchées.")
        Spacer(Modifier.height(TeddSpace.S3))
        // Any count above zero gets the numbered message; zero alone gets the "none" message.
        Text(
            if (present > 0) "$present affiche(s) d'exemple en base." else "Aucune affiche d'exemple présente.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
