package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.dortador.project.ui.TeddTokens

// Shared frame for the add dialogs: a bounded, scrollable card whose text can't be selected.
@Composable
private fun DialogFrame(onClose: () -> Unit, content: @Composable () -> Unit) {
    // A back press or a tap outside calls onClose.
    Dialog(onDismissRequest = onClose) {
        DisableSelection {
            // Modifier order matters: the 16dp padding stays outside the card, heightIn bounds the
            // height before verticalScroll so long content scrolls, and the inner 24dp padding
            // scrolls with the content.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .padding(16.dp)
                    .heightIn(max = 720.dp)
                    .background(TeddTokens.surfaceOverlay, RoundedCornerShape(TeddTokens.rLg))
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rLg))
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                content()
            }
        }
    }
}

// Opens the add mode whose name matches; unknown names are ignored.
private fun addModeChosen(model: ResourcesModel, name: String) {
    // Exact, case-sensitive match on constant names; firstOrNull instead of valueOf, so an unknown
    // name opens nothing rather than throwing.
    AddMode.entries.firstOrNull { it.name == name }?.let(model::openAdd)
}
