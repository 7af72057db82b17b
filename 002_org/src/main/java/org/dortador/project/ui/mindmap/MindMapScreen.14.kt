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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Asks before deleting a branch; weight is the number of elements the branch takes with it.
@Composable
private fun ConfirmDeleteDialog(
    weight: Int,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    // Back or a tap outside calls onClose, the same as Annuler, so dismissing never deletes the
    // branch.
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier
                .width(400.dp)
                .background(TeddTokens.surfaceOverlay, RoundedCornerShape(TeddTokens.rLg))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rLg))
                .padding(TeddSpace.s6),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
        ) {
            Text("Supprimer cette branche ?", style = TeddType.title2, color = TeddTokens.ink)
            // The plural "s" is added only when weight is above 1, so 0 and 1 stay singular:
            // weight 1 gives "1 élément", weight 3 gives "3 éléments".
            Text(
                "Elle emporte $weight élément${if (weight > 1) "s" else ""} : sous-branches et notes écrites dedans. Les notes de tes carnets restent à leur place.",
                style = TeddType.body, color = TeddTokens.inkMuted,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.Top) {
                // weight(1f) gives Supprimer all the row width left after Annuler takes its own
                // size.
                TeddButton("Supprimer", onConfirm, modifier = Modifier.weight(1f), kind = TeddButtonKind.Primary)
                TeddButton("Annuler", onClose, kind = TeddButtonKind.Ghost)
            }
        }
    }
}
