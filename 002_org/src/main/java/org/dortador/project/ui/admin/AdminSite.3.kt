package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddSpace

/** Carte des photos de la page À propos du site. **/
@Composable
fun PhotosCard(model: AdminModel, compact: Boolean) {
    // Nothing is drawn until the model has a site.
    val site = model.site ?: return
    TeddCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(TeddSpace.S5),
        title = "Photos de la page À propos",
        icon = "users",
    ) {
        photosCardContent(site, model)
    }
}

/** Carte des liens de telechargement, comparee aux valeurs enregistrees. **/
@Composable
private fun DownloadsCard(model: AdminModel, saved: Map<String, String>) {
    // Keyed on saved, so in-progress edits are dropped whenever new saved values arrive. Example:
    // editing {"a": " x ", "b": ""} against saved {"a": "x"} counts as unchanged.
    var urls by remember(saved) { mutableStateOf(saved) }
    // Les champs vides sont ignores et les URL rognees avant la comparaison.
    val changed = urls.filterValues { it.isNotBlank() }.mapValues { it.value.trim() } != saved
    TeddCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(TeddSpace.S5),
        title = "Téléchargements",
        icon = "globe",
    ) {
        downloadsCardContent(model, urls, { urls = it }, changed)
    }
}

@Composable
private fun RowScope.RubricHeaderActions(model: AdminModel, rubric: SiteRubric, compact: Boolean) {
    // No header actions while a form is open, so these buttons cannot open another draft over it.
    if (model.form != null) return
    when (rubric) {
        SiteRubric.Portfolio, SiteRubric.Blog -> {
            // Blog and Portfolio share both buttons; only the kind and the labels differ.
            val kind = if (rubric == SiteRubric.Blog) "note" else "portfolio_piece"
            val size = if (compact) TeddButtonSize.Sm else TeddButtonSize.Md
            TeddButton(
                if (rubric == SiteRubric.Blog) "Depuis une note" else "Depuis une pièce",
                onClick = remember(model, kind) {
                    {
                        model.openPublish(
                            PublicationForm.Content(
                                kind = kind,
                                language = "fr",
                                published = true,
                                showInCv = true,
                            )
                        )
                    }
                },
                leadingIcon = "notes",
                kind = TeddButtonKind.Ghost,
                size = size,
                enabled = !model.busy,
            )
            TeddButton(
                if (rubric == SiteRubric.Blog) "Nouvel article" else "Nouveau projet",
                onClick = remember(model, kind) { { model.newDraft(kind, "fr") } },
                leadingIcon = "plus",
                kind = TeddButtonKind.Primary,
                size = size,
                enabled = !model.busy,
            )
        }
        // The add button stays disabled while TeddImagePicker.pick is null.
        SiteRubric.Media -> TeddButton(
            "Ajouter une image",
            onClick = remember(model) { { model.addToGallery() } },
            leadingIcon = "plus",
            kind = TeddButtonKind.Primary,
            size = if (compact) TeddButtonSize.Sm else TeddButtonSize.Md,
            enabled = !model.busy && TeddImagePicker.pick != null,
        )
        SiteRubric.Other -> TeddButton(
            "Nouvelle page libre",
            onClick = remember(model) { { model.newDraft("page", "fr") } },
            leadingIcon = "plus",
            kind = TeddButtonKind.Primary,
            size = if (compact) TeddButtonSize.Sm else TeddButtonSize.Md,
            enabled = !model.busy,
        )
        // Home has no header actions.
        SiteRubric.Home -> Unit
    }
}
