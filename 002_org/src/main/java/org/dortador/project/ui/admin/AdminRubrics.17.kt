package org.dortador.project.ui.admin

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddSpace

/**
 * Content of the examples card: the explanatory hints, the count of examples on the
 * server, and the buttons to fill the site with examples or to remove them.
 *
 * @param present how many examples are currently on the server.
 */
@Composable
private fun ColumnScope.examplesCardContent(
    model: AdminModel,
    present: Int,
) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        RubricHint(
            "Remplit chaque rubrique d'exemples en français et en anglais : accueil, " +
                "à propos, trois pièces de portfolio, un article de blog et une série de " +
                "trois épisodes. Tous partent en ligne, marqués « Exemple » : le site se " +
                "montre complet, et tu remplaces chaque exemple par ton contenu à ton " +
                "rythme. Une page d'exemple que tu réécris devient la tienne ; une pièce " +
                "ou un article d'exemple se retire quand le tien est en ligne.",
        )
        // Zero gets its own sentence; otherwise the count takes a plural "s" only above one, so 1
        // gives "1 exemple" and 3 gives "3 exemples".
        RubricHint(
            if (present == 0) "Aucun exemple sur le serveur."
            else "$present exemple" + (if (present > 1) "s" else "") + " sur le serveur.",
        )
        val scroll = rememberScrollState()
        // Horizontal scrolling keeps both buttons reachable when the row is wider than the card.
        Row(
            Modifier.horizontalScroll(scroll),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        ) {
            // Both buttons are disabled while the model is busy.
            TeddButton(
                "Remplir avec des exemples", onClick = model::fillExamples,
                enabled = !model.busy, icon = "plus",
            )
            // Removing is offered only when the server reports at least one example.
            if (present > 0) {
                // The click only raises the confirmation flag on the model; removal waits for that
                // confirmation instead of starting here.
                TeddButton(
                    "Retirer les exemples",
                    onClick = { model.confirmRemoveExamples = true },
                    enabled = !model.busy, kind = TeddButtonKind.Ghost,
                )
            }
        }
    }
}
