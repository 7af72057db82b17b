package org.dortador.project.ui.objectives

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.teddClickable

// Plie ou déplie une étape selon son état ouvert.
private fun toggleFoldedStep(
    open: Boolean,
    folded: Set<String>,
    step: LadderStep,
    state: MutableState<Set<String>>,
) = setFolded(state, if (open) folded + step.bar.id else folded - step.bar.id)

// Ouvre l'éditeur de dates pour une barre.
private fun openDatesEditor(
    editing: MutableState<LadderDatesTarget>,
    bar: LadderBar,
    isStep: Boolean,
) = setEditing(editing, LadderDatesTarget(bar, isStep))

/** Puce cliquable des dates d'une barre : icône calendrier et libellé, teinte danger
 *  quand la barre est en retard. */
@Composable
private fun LadderDatesChip(bar: LadderBar, onClick: () -> Unit, small: Boolean = false) {
    // late is checked first, so a late bar keeps the danger tint even if it is also undated.
    val tint = when { bar.late -> TeddTokens.danger; bar.undated -> TeddTokens.inkSubtle; else -> TeddTokens.inkMuted }
    Row(
        Modifier.teddClickable(onClick, shape = RoundedCornerShape(TeddTokens.RXs)).padding(horizontal = 5.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon("calendar", size = if (small) 10.dp else 11.dp, tint = tint)
        // The small chip drops the " · en retard" suffix and shows lateness only through its tint.
        Text(
            ladderDatesLabel(bar) + (if (bar.late && !small) " · en retard" else ""),
            color = tint, fontSize = if (small) 10.5.sp else 11.sp, maxLines = 1,
        )
    }
}

/** Rail d'une barre de l'échelle, dessiné derrière une boîte pleine largeur ;
 *  la barre prend la teinte danger quand elle est en retard. */
@Composable
private fun LadderTrack(ladder: Ladder, bar: LadderBar, color: Color, reveal: Float, height: Dp) {
    val surface = TeddTokens.surfaceSunken
    val cellaire = TeddTokens.line
    val ink = TeddTokens.laterite
    // Lateness overrides the caller's color for the whole track.
    val tint = if (bar.late) TeddTokens.danger else color
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .drawBehind {
                drawLadderTrack(
                    surface, ladder, bar, reveal,
                    tint, ink, cellaire, this,
                )
            },
    )
}

@Composable
private fun LadderDatesDialog(
    title: String, isStep: Boolean, start: String?, end: String?, maxIso: String,
    onClose: () -> Unit, onSave: (String, String) -> Unit,
) {
    // remember has no keys, so start and end only seed the fields on first composition. A null
    // date becomes an empty field, which counts as blank and never as inverted.
    val ds = remember { mutableStateOf(start ?: "") }
    val de = remember { mutableStateOf(end ?: "") }
    // Pas de fin avant le début.
    val inverted = ds.value.isNotBlank() && de.value.isNotBlank() && ds.value > de.value
    // Turning off the platform default width lets the dialog content choose its own width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // inverted compares the raw strings, which follows date order only for zero-padded ISO
        // dates such as 2024-03-09.
        LadderDatesDialogContent(isStep, maxIso, inverted, title, ds, de, onClose, onSave)
    }
}
