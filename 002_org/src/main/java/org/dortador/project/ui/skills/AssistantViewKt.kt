package org.dortador.project.ui.skills

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Draws the conversation list: the header with its new-conversation button, the optional search field,
// the notice bar and the scrollable list of conversations.
@Composable
private fun ConversationList(
    model: AssistantModel,
    skillName: String,
    compact: Boolean,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TeddButton("Fiche", onClick = onClose, leadingIcon = "arrow-left", kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
            // The weighted spacer pushes the new-conversation button to the far end of the row.
            Spacer(Modifier.weight(1f))
            TeddButton(
                "Nouvelle",
                onClick = model::newConversation,
                leadingIcon = "plus",
                kind = TeddButtonKind.Primary,
                size = TeddButtonSize.Sm,
            )
        }
        Column {
            Text("ASSISTANT", style = TeddType.overline, color = TeddTokens.inkMuted)
            // Long skill names stop at two lines so the header height stays bounded.
            Text(skillName, style = TeddType.title2, color = TeddTokens.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // The search field only appears once the list is long enough, or while a search is active.
        if (model.conversations.size > 4 || model.search.isNotEmpty()) {
            TeddField(
                "Rechercher",
                model.search,
                { onSearchChanged(model, it) },
                placeholder = "Un titre de conversation",
            )
        }
        // The notice bar shows while no conversation is selected, and always in the compact
        // layout.
        if (model.selectedId == null || compact) NoticeBar(model)
        val list = model.visible
        // weight(1f) gives the list the height left after the header, field and notice bar, so
        // only the list scrolls.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            conversationItems(model, list)
        }
    }
}

/** Met à jour la recherche. */
private fun onSearchChanged(model: AssistantModel, value: String) {
    // A non-empty search keeps the field shown even when four or fewer conversations remain, so
    // the user can still clear it.
    model.search = value
}
