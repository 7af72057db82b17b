package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddTokens

// Editable row for a category: the form fields with the cancel and save buttons.
// Saving is only enabled while the trimmed name is not empty.
@Composable
private fun CategoryEditRow(
    name: String, color: String, icon: String,
    onNameChange: (String) -> Unit, onColorChange: (String) -> Unit, onIconChange: (String) -> Unit,
    onSave: () -> Unit, onCancel: () -> Unit,
) {
    // The same rounded shape is used for clip, tint and border so that content and outline share
    // one corner; padding comes last so the fields sit 12dp inside the border.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.limeStrong.copy(alpha = 0.04f), RoundedCornerShape(TeddTokens.rSm))
            .border(1.dp, TeddTokens.limeStrong.copy(alpha = 0.35f), RoundedCornerShape(TeddTokens.rSm))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // This row keeps no state of its own, so edits only show once the caller passes the new
        // values back in.
        CategoryFormFields(name, color, icon, onNameChange, onColorChange, onIconChange)
        // Alignment.End pushes both buttons to the right edge, with cancel placed before save.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            TeddButton("Annuler", onClick = onCancel, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm)
            TeddButton(
                "Enregistrer", onClick = onSave,
                kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm,
                enabled = name.trim().isNotEmpty(),
            )
        }
    }
}
