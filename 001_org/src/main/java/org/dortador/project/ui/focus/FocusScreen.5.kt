package org.dortador.project.ui.focus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddSpace

// Right-hand panel content: the large timer card, then the inspector of the selected item.
@Composable
private fun focusRightPanelBody(model: FocusModel, repos: TeddRepositories) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(TeddSpace.s4)) {
        TeddCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(TeddSpace.s6)) {
            FocusTimerCard(model, large = true)
        }

        // A local copy lets the null check smart-cast, and every callback below acts on this same
        // item.
        val selected = model.selectedItem

        // With nothing selected, only the timer card is shown.
        if (selected != null) {
            // Checks start as an empty list until the repository flow emits, so the inspector can
            // briefly show no subtasks for an item that has some.
            val checks by repos.pomodoroChecks.observeByItem(selected.id)
                .collectAsState(initial = emptyList())

            // Weight gives the inspector all the height left below the timer card.
            Box(Modifier.weight(1f)) {
                ItemInspector(
                    item = selected,
                    thread = model.resolveMeta(selected),
                    checks = checks,

                    onToggleCheck = { id, checked ->
                        onToggleCheck(model, selected, id, checked)
                    },

                    onAddCheck = { label ->
                        model.addSubtask(selected, label)
                    },

                    onRemoveCheck = { id ->
                        model.removeSubtask(id)
                    },

                    onEdit = {
                        model.openQuickEdit(selected)
                    },
                )
            }
        }
    }
}
