package org.dortador.project.ui.skills

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Content of the add-resource dialog: tab selector, the fields for the chosen resource kind,
// the title field, the form error and the action buttons.
@Composable
private fun AddResourceDialogContent(model: ResourcesModel, mode: AddMode, onClose: () -> Unit) {
    Text("Ajouter une ressource", color = TeddTokens.ink, style = TeddType.title2)
    // Tab ids must equal the AddMode entry names, because the selection is matched through
    // mode.name; renaming an enum entry without its tab id leaves no tab selected.
    TeddTabs(
        tabs = listOfNotNull(
            TeddTab("Link", "Lien", "link"),
            TeddTab("Text", "Texte", "notes"),
            // The file tab only appears when the platform can pick files.
            if (model.canPickFiles) TeddTab("File", "Fichier", "plus") else null,
        ),
        selectedId = mode.name,
        onSelected = { addResourceTabSelected(model, it) },
    )
    when (mode) {
        AddMode.Link -> TeddField(
            label = "Adresse",
            value = model.url,
            onValueChange = model::urlChanged,
            placeholder = "https://…",
        )
        AddMode.Text -> {
            TextArea(
                value = model.body,
                onChange = model::bodyChanged,
                placeholder = "Colle ou écris le texte : un résumé, des notes de cours…",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The current choice is drawn as Secondary and the other as Ghost, so the two
                // buttons always show opposite kinds.
                TeddButton(
                    text = "Texte simple",
                    onClick = { model.chooseMarkdown(false) },
                    kind = if (model.markdown) TeddButtonKind.Ghost else TeddButtonKind.Secondary,
                    size = TeddButtonSize.Sm,
                )
                TeddButton(
                    text = "Markdown",
                    onClick = { model.chooseMarkdown(true) },
                    kind = if (model.markdown) TeddButtonKind.Secondary else TeddButtonKind.Ghost,
                    size = TeddButtonSize.Sm,
                )
            }
            // String.length counts UTF-16 code units, so characters outside the Basic Multilingual
            // Plane count as two here.
            Text(
                "${model.body.length} / 100 000 caractères",
                color = TeddTokens.inkSubtle,
                style = TeddType.caption,
            )
        }
        AddMode.File -> {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                TeddButton(
                    text = if (model.picked == null) "Choisir un fichier" else "Changer de fichier",
                    onClick = model::pickFile,
                    kind = TeddButtonKind.Secondary,
                    size = TeddButtonSize.Sm,
                )
                // The name takes the remaining row width and is cut to one line with an ellipsis,
                // so a long file name cannot push the button out of the row.
                model.picked?.let {
                    Text(
                        it.name,
                        modifier = Modifier.weight(1f),
                        color = TeddTokens.ink,
                        style = TeddType.body,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            Text(
                "PDF ou Word jusqu'à 20 Mo, image jusqu'à 10 Mo, CSV ou page web jusqu'à 5 Mo, Markdown ou texte jusqu'à 2 Mo.",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
            )
        }
    }
    // The title sits outside the mode switch, so it is kept when the user changes tabs.
    TeddField(
        label = "Titre",
        value = model.title,
        onValueChange = model::titleChanged,
        placeholder = "Le nom affiché dans la liste",
    )
    model.formError?.let { Text(it, color = TeddTokens.danger, style = TeddType.body) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Disabled while busy so a second tap cannot start another add before the first finishes;
        // the label also switches to show progress.
        TeddButton(
            text = if (model.busy) "Ajout…" else "Ajouter",
            onClick = model::addResource,
            modifier = Modifier.weight(1f),
            kind = TeddButtonKind.Primary,
            enabled = !model.busy,
        )
        TeddButton(text = "Annuler", onClick = onClose, kind = TeddButtonKind.Ghost)
    }
}
