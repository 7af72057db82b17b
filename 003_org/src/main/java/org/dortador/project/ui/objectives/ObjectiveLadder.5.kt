package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddDateField
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// This part of the class holds the body of the dates dialog: the title, the start
// and end date fields, the helper line and the action buttons.
@Composable
private fun LadderDatesDialogContent(
    title: String,
    isStep: Boolean,
    startValue: MutableState<String>,
    endValue: MutableState<String>,
    inverted: Boolean,
    maxIso: String,
    onSave: (String?, String?) -> Unit,
    onClose: () -> Unit,
) {
    // The 16dp horizontal margin comes before widthIn, so it sits outside the 420dp cap. The 24dp
    // inner padding comes after the background, so it is filled.
    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.rXl))
            .background(TeddTokens.bg, RoundedCornerShape(TeddTokens.rXl))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                if (isStep) "DATES DE L'ÉTAPE" else "DATES DE LA SOUS-ÉTAPE",
                style = TeddType.overline,
                color = TeddTokens.inkMuted,
            )
            Text(
                title,
                style = TeddType.title2,
                color = TeddTokens.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        val start = startValue.value
        val end = endValue.value
        // The start picker is capped by the chosen end date, or by maxIso while no end is set, so
        // the start cannot be picked past either bound.
        TeddDateField(
            label = "Début",
            value = start,
            onValueChange = { startValue.value = it },
            placeholder = if (isStep) "Dès le début de l'objectif" else "Dès le début de l'étape",
            max = end.ifBlank { maxIso },
        )
        TeddDateField(
            label = "Échéance",
            value = endValue.value,
            onValueChange = { endValue.value = it },
            placeholder = if (isStep) "Jusqu'à la fin de l'objectif" else "Jusqu'à la fin de l'étape",
            min = startValue.value.ifBlank { null },
            max = maxIso,
        )
        // The inverted flag is computed by the caller, not from start and end here. The same flag
        // turns this line into an error and disables saving.
        Text(
            if (inverted) "Le début est après l'échéance." else "Sans date, la barre s'étale sur toute la durée.",
            fontSize = 11.5.sp,
            color = if (inverted) TeddTokens.danger else TeddTokens.inkMuted,
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weighted spacer pushes both buttons to the right edge.
            Spacer(Modifier.weight(1f))
            TeddButton("Annuler", onClose, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Md)
            TeddButton(
                "Enregistrer",
                {
                    // Blank fields are saved as null, meaning "no date": the bar then spans the
                    // whole parent duration, as the helper line says.
                    onSave(
                        startValue.value.ifBlank { null },
                        endValue.value.ifBlank { null },
                    )
                },
                kind = TeddButtonKind.Primary,
                size = TeddButtonSize.Md,
                enabled = !inverted,
            )
        }
    }
}
