package org.dortador.project.ui.card

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.unit.dp
import org.dortador.project.card.BusinessCard
import org.dortador.project.ui.TeddScreenHeader
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddSpace

// Lays out the card screen's content: a header, then either a stacked or a side-by-side
// arrangement of the card preview, the share actions and the form.
@Composable
private fun CardContent(
    card: BusinessCard,
    onChange: (BusinessCard) -> Unit,
    dirty: Boolean,
    newerArrived: Boolean,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    snackbar: TeddSnackbarState,
    compact: Boolean,
) {
    // Scroll comes before padding, so the padding sits inside the scrolled content and moves with
    // it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (compact) TeddSpace.S4 else TeddSpace.S8, vertical = if (compact) TeddSpace.S4 else TeddSpace.S6),
        verticalArrangement = Arrangement.spacedBy(if (compact) TeddSpace.S4 else TeddSpace.S6),
    ) {
        TeddScreenHeader(
            title = "Carte de visite",
            intro = "Montre-la, fais scanner le code, ou envoie-la. Modifie-la ci-dessous, puis enregistre.",
        )

        // One layer is remembered above the branch and handed to both the preview and the share
        // actions, so they share the same instance in either layout and it survives recomposition.
        val picture = rememberGraphicsLayer()

        if (compact) {
            // Compact: stack vertically. Preview → share actions → form.
            CardPreview(card, compact = true, picture = picture)
            ShareActions(card, snackbar, picture, Modifier.fillMaxWidth())
            CardForm(card, onChange, dirty, newerArrived, onSave, onCancel)
            // Adds S4 of room below the form, on top of the S4 gap and S4 bottom padding.
            Box(Modifier.height(TeddSpace.S4))
        } else {
            // Wide: preview + share on the left, form on the right.
            Row(
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.S6),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1 gives this column whatever width remains after the 400 dp form and the
                // S6 gap.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
                    horizontalAlignment = Alignment.Start,
                ) {
                    CardPreview(card, compact = false, picture = picture)
                    ShareActions(card, snackbar, picture)
                }
                CardForm(card, onChange, dirty, newerArrived, onSave, onCancel, Modifier.width(400.dp))
            }
        }
    }
}
