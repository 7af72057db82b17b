package org.dortador.project.ui.skills

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Skill_resource
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu

@Composable
private fun ConversationPane(
    model: AssistantModel,
    compact: Boolean,
    onBack: (() -> Unit)?,
    modifier: Modifier,
) {
    // With no selected conversation the pane draws nothing, and the state below is not created.
    val c = model.selected ?: return
    // Holds the source the user opened from a message. Null means no dialog is shown, and closing
    // the dialog resets it to null.
    val opened = remember { mutableStateOf<Pair<Source, Skill_resource>?>(null) }

    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: optional back button, title and actions menu.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (onBack != null) TeddIconButton(onClick = onBack) { TeddIcon("back") }

            // The title takes the free width and is cut to one line, so the menu stays at the end.
            Text(
                model.titleOf(c),
                Modifier.weight(1f),
                color = TeddTokens.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TeddType.title2,
            )

            ProjectMoreMenu(
                listOf(
                    MenuAction("Renommer", "edit", { model.startRename(c) }),
                    MenuAction("Supprimer", "trash", { model.delete(c) }, danger = true),
                ),
                28.dp,
            )
        }

        // Setup notices.
        NoticeBar(model)

        // The scrollable conversation.
        val shown = model.shown
        val listState = rememberLazyListState()
        // Follow the bottom as messages arrive and while the last message's text grows
        // (keyed on its length, so the newest text stays in view).
        val last = shown.lastOrNull()
        LaunchedEffect(shown.size, last?.text?.length) {
            // lastIndex is -1 on an empty list, so scrolling is skipped until there is a message
            // to show.
            if (shown.isNotEmpty()) listState.scrollToItem(shown.lastIndex)
        }

        // weight(1f) lets the list take the space left by the header and notices, keeping the
        // composer at the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Items receive opened so that tapping a source can set it and bring up the dialog.
            conversationPaneItems(shown, model, compact, opened, this)
        }

        Composer(model)
    }

    // Source opened from a message.
    opened.value?.let { (source, resource) ->
        SourceDialog(source, resource, { opened.value = null })
    }
}
