/*
 * Shows a form for recording an action on a person, built from a scrolling row of type chips, a
 * date field, a note and, for good actions, a first-time-fit switch. The form's values live in
 * local Compose state and are only turned into an ActionData and passed to ctx.model.save with
 * ctx.vault when the user confirms, after which the sheet closes. When the target carries an open
 * entry to repair, the same form saves a repair linked to that entry's id.
 */
package org.dortador.project.ui.relations

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.dortador.project.R
import org.dortador.project.relations.ActionData
import org.dortador.project.relations.ActionNature
import org.dortador.project.relations.ActionType
import org.dortador.project.relations.Opened

@Composable
private fun ActionSheet(
    ctx: RelCtx,
    target: RelSheetTarget.Action,
    onClose: () -> Unit
) {
    // The open entry this action repairs, if any.
    val repaired: Opened? = target.repairs
    // Every field is remembered with target as its key, so opening the sheet for a different
    // target resets the form. The type starts as the first ActionType entry and the day starts as
    // ctx.today.
    var type by remember(target) { mutableStateOf(ActionType.entries.first()) }
    var day by remember(target) { mutableStateOf(ctx.today) }
    var note by remember(target) { mutableStateOf("") }
    var fits by remember(target) { mutableStateOf(false) }
    // Repair mode changes only the confirm label, the danger styling and the repairsActionId in
    // the saved data. The fields shown are the same in both modes.
    val repairMode = repaired != null

    Column(
        modifier = Modifier.padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        SheetHeader(
            title = stringResource(R.string.relations_action_title)
        )
        SheetLabel(stringResource(R.string.relations_action_type_section))
        ActionTypePicker(selected = type, label = { it.label }, onSelect = { type = it })
        // The trailing today button puts day back to ctx.today after the user has picked another
        // date.
        SheetDateField(
            value = day,
            onValueChange = { day = it },
            label = stringResource(R.string.relations_action_date),
            trailing = {
                IconButton(onClick = { day = ctx.today }) {
                    Icon(
                        Icons.Default.Today,
                        contentDescription = stringResource(R.string.relations_use_today)
                    )
                }
            }
        )
        SheetField(
            value = note,
            onValueChange = { note = it },
            label = stringResource(R.string.relations_action_note_label),
            modifier = Modifier.fillMaxWidth()
        )
        // When the switch is hidden, fits keeps its value. If the user turns it on, switches to a
        // non-good type and then back to a good one, the switch shows as on again.
        if (type.nature == ActionNature.Good) {
            SheetSwitch(
                checked = fits,
                onCheckedChange = { fits = it },
                label = stringResource(R.string.relations_action_fits_label)
            )
        }
        // On confirm, the note is saved with leading and trailing whitespace trimmed. The save
        // call is made before onClose.
        SheetButtons(
            confirmLabel = stringResource(
                if (repairMode) R.string.relations_action_repair_confirm
                else R.string.relations_action_save
            ),
            confirmDanger = repairMode,
            onConfirm = {
                ctx.model.save(
                    ctx.vault,
                    ActionData(
                        personId = target.personId,
                        type = type.key,
                        date = day,
                        note = note.trim(),
                        // Only a good action can count as fitting the first time.
                        fitsFirstTime = fits && type.nature == ActionNature.Good,
                        repairsActionId = repaired?.id
                    )
                )
                onClose()
            }
        )
    }
}

/**
 * Shows one FilterChip per ActionType entry, in enum order. A chip is marked selected when its
 * entry equals selected, and tapping it hands that entry to onSelect.
 */
@Composable
private fun ActionTypePicker(
    selected: ActionType,
    label: (ActionType) -> String,
    onSelect: (ActionType) -> Unit
) {
    // The row scrolls sideways, so chips beyond the screen width stay reachable instead of being
    // squeezed. Each label is kept to one line with an ellipsis.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        ActionType.entries.forEach { type ->
            FilterChip(
                selected = selected == type,
                onClick = { onSelect(type) },
                label = {
                    Text(
                        label(type),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            )
        }
    }
}
