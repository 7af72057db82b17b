package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Platform key to display label, one address field each in the downloads card.
private val PLATFORMS: List<Pair<String, String>> = listOf(
    "windows" to "Windows",
    "macos" to "macOS",
    "linux" to "Linux",
    "android" to "Android",
    "ios" to "iPhone / iPad",
)

// Content of the downloads card: one address field per platform, the form error and the save button.
@Composable
private fun DownloadsCardContent(
    model: AdminModel,
    urls: MutableState<Map<String, String>>,
    changed: Boolean,
    scope: ColumnScope,
) = with(scope) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3), horizontalAlignment = Alignment.Start) {
        // This caption matches the save rule below: clearing a field drops that platform from the
        // saved map instead of saving a blank address.
        Text(
            "L'adresse du fichier ou de la fiche de chaque plateforme. Une plateforme sans adresse " +
                "s'affiche « Bientôt disponible » sur le site.",
            style = TeddType.caption, color = TeddTokens.inkMuted,
        )
        // Each edit builds a new map rather than mutating the old one, so assigning urls.value is
        // what triggers recomposition. Input is trimmed on every keystroke, so a field never holds
        // leading or trailing spaces. A key missing from the map shows as an empty field.
        PLATFORMS.forEach { (key, label) ->
            TeddField(
                label = label,
                value = urls.value[key].orEmpty(),
                onValueChange = { v -> urls.value = urls.value + (key to v.trim()) },
                keyboardType = KeyboardType.Uri,
                placeholder = "https://…",
            )
        }
        FormError(model.formError)
        // Only non-blank addresses are saved; the button is enabled when idle and something changed.
        TeddButton(
            label = if (model.busy) "Enregistrement…" else "Enregistrer",
            onClick = { model.saveDownloads(urls.value.filterValues { it.isNotBlank() }) },
            kind = TeddButtonKind.Publish,
            enabled = !model.busy && changed,
        )
    }
}
