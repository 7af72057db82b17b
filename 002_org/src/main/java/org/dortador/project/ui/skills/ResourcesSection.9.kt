package org.dortador.project.ui.skills

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Body of the rename dialog: title, text field, optional error and the action buttons.
@Composable
private fun renameDialogContent(model: ResourcesModel, close: () -> Unit) {
    Text(
        "Renommer la ressource",
        style = TeddType.title2,
        color = TeddTokens.ink,
    )
    TeddField(
        label = "Titre",
        value = model.renameText,
        onChange = { model.renameText = it },
    )
    // The error line is composed only while renameError is non-null.
    model.renameError?.let {
        Text(it, style = TeddType.body, color = TeddTokens.danger)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Weight 1 lets Save fill the row width left over after Cancel takes its natural size.
        TeddButton(
            text = "Enregistrer",
            onClick = model::saveRename,
            modifier = Modifier.weight(1f),
            kind = TeddButtonKind.Primary,
        )
        TeddButton(
            text = "Annuler",
            onClick = close,
            kind = TeddButtonKind.Ghost,
        )
    }
}

// Decoration of the text area: shows the placeholder while the value is empty.
@Composable
private fun textAreaContent(value: String, placeholder: String, inner: @Composable () -> Unit) {
    if (value.isEmpty()) {
        Text(placeholder, color = TeddTokens.inkSubtle, fontSize = 14.sp)
    }
    // The inner field is composed after the placeholder, so the typed text and cursor draw over
    // it; leaving this call out would hide the editable field entirely.
    inner()
}
