package org.dortador.project.ui.skills

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Assistant_conversation
import com.valriza.db.Skill_resource
import org.dortador.project.ui.PaneRailItem
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddPaneRail

@Composable
private fun railContent(model: AssistantModel, expand: () -> Unit) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Add button above the conversation rail.
        val onAdd = remember(model) { model::newConversation }
        TeddIconButton(
            onClick     = onAdd,
            modifier    = Modifier.padding(top = 12.dp),
        ) {
            Icon(
                Icons.Default.Add,
                null,
                Modifier.size(14.dp),
            )
        }
        val items = model.visible.map { c ->
            val onClick = androidx.compose.runtime.remember(model, c) { { model.open(c.id) } }
            PaneRailItem(
                id       = c.id,
                text     = model.titleOf(c),
                icon     = "spark",
                selected = c.id == model.selectedId,
                onClick  = onClick,
            )
        }
        TeddPaneRail(
            onExpand        = expand,
            items           = items,
            expandContentDn = "la liste des conversations",
        )
    }
}

// ─── Conversations list ───────────────────────────────────────────────────────

@Composable
private fun conversationsContent(model: AssistantModel, skillName: String, onClose: () -> Unit) {
    ConversationList(model, skillName, compact = false, onClose = onClose, modifier = Modifier.fillMaxSize())
}

private fun onSearchChanged(model: AssistantModel, text: String) {
    model.setSearch(text)
}

private fun conversationKey(c: Assistant_conversation): Any {
    return c.id
}

@Composable
private fun ConversationTrashItem(model: AssistantModel, scope: LazyItemScope) {
    ConversationTrash(model)
}

private fun LazyListScope.conversationItems(
    model:     AssistantModel,
    list:      List<Assistant_conversation>,
) {
    // A notice appears only when there are no conversations at all. "No results" appears only when
    // conversations exist but the filtered list is empty, so the two notices never show together.
    if (model.conversations.isEmpty()) {
        item { noConversationsNotice() }
    } else if (list.isEmpty()) {
        item { noResultsNotice() }
    }
    // Rows are keyed by conversation id, which keeps each row's state attached to its conversation
    // when the list is reordered or filtered. Ids must be unique in the list, because Compose
    // rejects duplicate keys.
    items(
        list,
        key = ::conversationKey,
    ) { c -> ConversationRow(model, c, c.id == model.selectedId) }
    // The trash row always comes after the conversations and is added even when the filtered list
    // is empty.
    if (model.trash.isNotEmpty()) item { ConversationTrashItem(model, this) }
}

private fun isTrashOpen(open: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return open.value
}

private fun setTrashOpen(open: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    open.value = value
}

// ─── Conversation pane ────────────────────────────────────────────────────────

private fun shownKey(m: ShownMessage): Any {
    return m.id
}

private fun LazyListScope.shownItems(
    shown:     List<ShownMessage>,
    model:     AssistantModel,
    compact:   Boolean,
    opened:    androidx.compose.runtime.MutableState<Pair<Source, Skill_resource?>?>,
) {
    // The notice precedes the items, and an empty list adds no rows.
    if (shown.isEmpty()) {
        item { noMessagesNotice() }
    }
    // Message ids must be unique here, for the same reason as the conversation keys.
    items(
        shown,
        key = ::shownKey,
    ) { m -> shownItem(message = m, model = model, compact = compact, opened = opened) }
}

private fun openedPair(opened: androidx.compose.runtime.MutableState<Pair<Source, Skill_resource?>?>): Pair<Source, Skill_resource?>? {
    return opened.value
}

private fun setOpenedPair(opened: androidx.compose.runtime.MutableState<Pair<Source, Skill_resource?>?>, pair: Pair<Source, Skill_resource?>?) {
    opened.value = pair
}
