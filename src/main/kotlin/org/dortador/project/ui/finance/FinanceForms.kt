/*
 * Holds shared pieces of the finance forms: a dialog frame, an amount field, a single-choice chip
 * row and a parser for typed amounts. FinanceAmountField keeps only digits in its state and shows
 * them grouped by thousands, and parseAmount reads such text back as a Long. Both stop at 15
 * digits, which always fits in a Long, so "12 500" gives 12500 and empty text gives null.
 * FinanceFormDialog places caller fields in a scrolling body between a fixed title and a fixed
 * action row. It calls onConfirm or onDismiss but never closes itself.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Whole amount typed in a field ("12 500" → 12500); null when no digit was typed. */
internal fun parseAmount(text: String): Long? = text.filter { it.isDigit() }.take(15).toLongOrNull()

/** The finance forms' frame: a titled dialog, its fields, then Annuler and the confirm button. */
@Composable
internal fun FinanceFormDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmLabel: String = "Enregistrer",
    confirmEnabled: Boolean = true,
    extraActions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Turning off the platform default width lets the fixed 460dp width below take effect.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val shape = RoundedCornerShape(TeddTokens.rLg)
        // The dialog grows with its content up to 680dp, and past that the field area scrolls.
        Column(
            Modifier.width(460.dp).heightIn(max = 680.dp)
                .background(TeddTokens.surface, shape).border(1.dp, TeddTokens.line, shape)
                .padding(TeddSpace.s6),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        ) {
            // The title sits outside the scrolling area, so it stays visible.
            Text(title, color = TeddTokens.ink, style = TeddType.title2)
            // weight(1f, fill = false) lets the body shrink to its content but never push the
            // title or buttons out; once the 680dp cap is reached, only the fields scroll.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
                content = content,
            )
            // The action row also sits outside the scrolling area, so the buttons are always
            // reachable.
            Row(
                Modifier.fillMaxWidth().padding(top = TeddSpace.s2),
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Extra actions, such as a delete button, sit at the start of the row, left of
                // Annuler and the confirm button.
                extraActions()
                // Taking the remaining width pushes Annuler and the confirm button to the end,
                // whatever the extra actions take.
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2, Alignment.End)) {
                    // Annuler calls the same onDismiss as a tap outside the dialog, so both are
                    // handled alike.
                    TeddButton("Annuler", onClick = onDismiss, kind = TeddButtonKind.Ghost)
                    // confirmEnabled only greys out the button; the caller works out when the form
                    // is valid.
                    TeddButton(confirmLabel, onClick = onConfirm, kind = TeddButtonKind.Primary, enabled = confirmEnabled)
                }
            }
        }
    }
}

/** Amount field: digits only, grouped by thousands on screen. */
@Composable
internal fun FinanceAmountField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier.fillMaxWidth()) =
    TeddField(
        label, value, { v -> onValueChange(v.filter { it.isDigit() }.take(15)) }, modifier,
        keyboardType = KeyboardType.Number, visualTransformation = ThousandsVisualTransformation(),
    )

/** Single-choice chip row under a label. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> FinanceChoice(label: String, options: List<T>, selected: T, text: (T) -> String, onPick: (T) -> Unit) {
    // The label sits 6dp above the chips, closer than the spacing between the form's fields.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = TeddTokens.ink, style = TeddType.label)
        // FlowRow wraps chips onto further lines when they overflow the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            // A chip is lit when its option equals selected, so a selected value absent from
            // options lights none. Tapping the already-selected chip still calls onPick.
            options.forEach { option ->
                FilterChip(selected = option == selected, onClick = { onPick(option) }, label = { Text(text(option)) })
            }
        }
    }
}
