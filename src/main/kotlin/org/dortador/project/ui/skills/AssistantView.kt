/*
 * Renders a skill's assistant in Compose: a conversation list with search and a trash section, the
 * selected conversation's thread with its cited sources, a composer, an inline notice bar, and
 * dialogs for renaming a conversation and reading a source. AssistantModel holds all the state,
 * and these composables read its properties (selectedId, selected, visible, shown, trash, notice,
 * draft, asking, renaming) and call its methods (open, close, newConversation, send, stop, delete,
 * restore, startRename, confirmRename, undo). AssistantView chooses the layout from compact and
 * selectedId, and AssistantScreen and AssistantPanel build the model with rememberAssistantModel
 * before handing it over. Opening a cited source writes a Source/resource pair into a state object
 * owned by ConversationPane, and SourceDialog is shown while that pair is non-null.
 */
package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.PaneSpec
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSidePane
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.settings.LocalOpenSettings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import com.valriza.db.Assistant_conversation
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import com.valriza.db.Skill_resource
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.LocalUriHandler
import org.dortador.project.ui.TeddCard
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Add
import org.dortador.project.ui.PaneRailItem
import org.dortador.project.ui.TeddPaneRail
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.platform.UriHandler
import androidx.compose.foundation.layout.Spacer
import org.dortador.project.ui.TeddField
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.window.Dialog
import org.dortador.project.resources.ResourceRules
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.ui.window.DialogProperties
import org.dortador.project.db.TeddRepositories
import org.dortador.project.server.LocalServerSession
import org.dortador.project.ui.rememberAfterFrame
import org.dortador.project.ui.settings.LocalSyncBindings

/**
 * Width limits for the resizable conversations pane handed to TeddSidePane: it starts at 320 dp
 * and stays between 240 and 480 dp.
 */
private val CONVERSATIONS_PANE = PaneSpec(
    key = "assistant.conversations",
    default = 320.dp,
    min = 240.dp,
    max = 480.dp,
)

/**
 * The assistant surface: a conversations pane + its content zone.
 *
 * - [compact]: the pane becomes the WHOLE view — the conversation list first
 *   ([ConversationList]), then the selected conversation with a back action
 *   ([ConversationPane]).
 * - wide: a [TeddSidePane] next to the content.
 */
@Composable
fun AssistantView(
    model: AssistantModel,
    skillName: String,
    compact: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The rename dialog at the end of this Box is composed after whichever layout branch is
    // chosen, so renaming works in both compact and wide layouts.
    Box(modifier = modifier.fillMaxSize().background(TeddTokens.bg)) {
        if (compact) {
            // In compact mode only one surface is visible at a time, and selectedId decides which
            // one; the pane's back button calls model.close.
            if (model.selectedId == null) {
                ConversationList(
                    model = model,
                    skillName = skillName,
                    compact = true,
                    onClose = onClose,
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                )
            } else {
                ConversationPane(
                    model = model,
                    compact = true,
                    onBack = model::close,
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
                )
            }
        } else {
            Row(modifier = Modifier.fillMaxSize()) {
                // The collapsed pane shows the icon rail, which receives the pane's expand
                // callback; the expanded pane shows the full list with compact = false.
                TeddSidePane(
                    spec = CONVERSATIONS_PANE,
                    title = "la liste des conversations",
                    collapsedContent = { expand -> railContent(model, expand) },
                ) { conversationsContent(model, skillName, onClose) }
                // With nothing selected in the wide layout, the content zone shows a centred empty
                // state whose button starts a new conversation.
                if (model.selectedId == null) {
                    Box(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            modifier = Modifier.widthIn(max = 420.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            TeddIcon("spark", size = 28.dp, color = TeddTokens.inkMuted)
                            Text(
                                text = "Pose tes questions sur les ressources de « $skillName ».",
                                style = TeddType.bodyLg,
                                color = TeddTokens.inkMuted,
                            )
                            TeddButton(
                                text = "Nouvelle conversation",
                                onClick = model::newConversation,
                                kind = TeddButtonKind.Primary,
                                icon = "plus",
                            )
                        }
                    }
                } else {
                    // onBack is null here, so ConversationPane draws no back button in the wide
                    // layout.
                    ConversationPane(
                        model = model,
                        compact = false,
                        onBack = null,
                        modifier = Modifier.weight(1f).fillMaxHeight().padding(horizontal = 28.dp, vertical = 16.dp),
                    )
                }
            }
        }
        // Rename dialog, shown while a conversation is being renamed.
        model.renaming?.let { RenameConversationDialog(model) }
    }
}


// ───────────────────────── Components ─────────────────────────

/** Discreet inline notice: a polite status line, with undo / settings actions when they apply. */
@Composable
private fun NoticeBar(model: AssistantModel) {
    // With no notice set, the bar draws nothing at all, not even an empty row.
    val notice = model.notice ?: return
    Row(
        Modifier
            .fillMaxWidth()
            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(notice, Modifier.weight(1f), style = TeddType.body, color = TeddTokens.ink)
        // The undo action is offered only while the model holds something undoable.
        if (model.undoable != null) {
            TeddButton("Annuler", model::undo, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm, icon = "undo")
        }
        val openSettings = LocalOpenSettings.current
        // The settings shortcut needs both a settings opener in the composition and a notice that
        // AssistantTexts.sendsToSettings accepts; clicking it clears the notice before opening
        // settings.
        if (openSettings != null && AssistantTexts.sendsToSettings(notice)) {
            TeddButton(
                "Réglages",
                { model.notice = null; openSettings() },
                kind = TeddButtonKind.Secondary,
                size = TeddButtonSize.Sm,
                icon = "settings",
            )
        }
        // Closing clears the undoable action along with the notice, so the undo offer goes away
        // with the message; indication = null removes the click ripple.
        Text(
            "Fermer",
            Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { model.notice = null; model.undoable = null },
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
        )
    }
}

// ───────────────────────── Formatting ─────────────────────────

private fun day(ms: Long?): String? {
    // A null timestamp gives a null label, and callers then skip the date.
    ms ?: return null
    // Integer division turns milliseconds into whole days, truncating toward zero; for example
    // 90_000_000 ms gives day 1.
    val days = (ms / 86_400_000L).toInt()
    return TeddDates.formatShort(TeddDates.isoFromDays(days), dayOnly = false)
}


// Collapsible "recently deleted" section, which lists removed conversations
// with a restore button for each one.
@Composable
private fun ConversationTrash(model: AssistantModel) {
    // Whether the section is expanded is kept only in this composable, not in the model, and it
    // starts collapsed.
    var open by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The arrow glyph shows the open state, and the count is the number of trashed
        // conversations even while the section is collapsed.
        Text(
            if (open) "▾ Récemment supprimées · ${model.trash.size}"
            else "▸ Récemment supprimées · ${model.trash.size}",
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { open = !open },
        )
        // Rows are composed only while the section is open, and each one restores exactly its own
        // conversation.
        if (open) model.trash.forEach { row: Assistant_conversation ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(start = 12.dp),
            ) {
                Text(
                    model.titleOf(row),
                    style = TeddType.body,
                    color = TeddTokens.inkMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                TeddButton("Restaurer", icon = "undo",
                    kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm,
                    onClick = { model.restore(row) })
            }
        }
    }
}


@Composable
private fun ConversationPane(
    model: AssistantModel,
    compact: Boolean,
    onBack: (() -> Unit)?,
    modifier: Modifier,
) {
    // With no selected conversation, the whole pane, header and composer included, is skipped.
    val c = model.selected ?: return
    // Holds the source chosen in the thread and its resolved resource; shownItem fills it, and
    // SourceDialog's close callback sets it back to null.
    val opened = remember { mutableStateOf<Pair<Source, Skill_resource?>?>(null) }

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
            // The back button appears only when a back action is given, which is the compact
            // layout.
            if (onBack != null) TeddIconButton(onClick = onBack) { TeddIcon("back") }

            Text(
                model.titleOf(c),
                Modifier.weight(1f),
                color = TeddTokens.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TeddType.title2,
            )

            // These are the same rename and delete actions as on each row of the conversation
            // list.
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
        // The effect restarts when either key changes, and scrollToItem jumps without animation;
        // for example, with two messages and a streaming answer growing from 10 to 25 characters,
        // the key changes and the list jumps to index 1. The emptiness guard avoids calling it
        // with lastIndex −1.
        LaunchedEffect(shown.size, last?.text?.length) {
            if (shown.isNotEmpty()) listState.scrollToItem(shown.lastIndex)
        }

        // weight(1f) lets the thread fill the height left between the header and notice above and
        // the composer below.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            shownItems(shown, model, compact, opened)
        }

        Composer(model)
    }

    // Source opened from a message.
    opened.value?.let { (source, resource) ->
        SourceDialog(source, resource, { opened.value = null })
    }
}


@Composable
private fun SourcesBlock(
    model: AssistantModel,
    sources: List<Source>,
    onOpen: (Source, Skill_resource) -> Unit,
) {
    // The resources are resolved asynchronously (each `resourceOf` suspends), so the
    // map stays null until every source has been looked up.
    var resources by remember(sources) { mutableStateOf<Map<String, Skill_resource?>?>(null) }
    // remember(sources) resets the map to null whenever the list changes, so results from an
    // earlier list never label the new cards; if two sources share a resourceId, associate keeps
    // the last lookup.
    LaunchedEffect(sources) {
        resources = sources.associate { it.resourceId to model.resourceOf(it) }
    }
    val uri = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("SOURCES", style = TeddType.overline, color = TeddTokens.inkSubtle)
        sources.forEach { source ->
            val resolved = resources
            val resource = resolved?.get(source.resourceId)
            // A source only counts as deleted once the lookup has finished without
            // finding its resource; while still loading it is not marked deleted.
            val deleted = resolved != null && resource == null
            TeddCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !deleted) {
                        resource?.let { res ->
                            res.url?.let { url -> runCatching { uri.openUri(url) } }
                            onOpen(source, res)
                        }
                    },
                padding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // The card shows the cited excerpt and falls back to the source title when
                        // the excerpt is blank.
                        Text(source.excerpt.ifBlank { source.title }, style = TeddType.caption, color = TeddTokens.ink)
                        if (deleted) {
                            Text(
                                text = "removed",
                                style = TeddType.overline,
                                color = TeddTokens.inkSubtle,
                            )
                        }
                    }
                    // Deleted sources lose the open icon, to match their disabled click.
                    if (!deleted) {
                        Icon(
                            Icons.AutoMirrored.Outlined.OpenInNew,
                            contentDescription = "Open source",
                            tint = TeddTokens.inkSubtle,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
            }
        }
    }
}


// The composer bar: the draft text field and the button that either stops a running
// request or sends the draft.
@Composable
private fun Composer(model: AssistantModel) {
    // Bottom alignment keeps the button level with the bottom of the field as the draft grows
    // taller.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom, modifier = Modifier.fillMaxWidth()) {
        // The field's box grows from 44 dp to at most 180 dp as the draft gets more lines.
        Box(
            Modifier
                .weight(1f)
                .heightIn(min = 44.dp, max = 180.dp)
                .clip(RoundedCornerShape(TeddTokens.RMd))
                .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RMd))
                .padding(horizontal = 12.dp, vertical = 12.dp)
        ) {
            // The draft lives in the model, and every keystroke writes it back there.
            BasicTextField(
                value = model.draft,
                onValueChange = { model.draft = it },
                textStyle = TeddType.body.copy(color = TeddTokens.ink, fontSize = 14.sp),
                cursorBrush = SolidColor(TeddTokens.limeStrong),
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner -> textPlaceholder(model.draft, "Ta question…", inner) },
            )
        }
        // While a request is running, the send button is replaced by a stop button. Send stays
        // disabled for empty or whitespace-only drafts.
        if (model.asking) {
            TeddButton("Arrêter", model::stop, kind = TeddButtonKind.Secondary, icon = "x")
        } else {
            TeddButton(
                "Envoyer",
                model::send,
                kind = TeddButtonKind.Primary,
                icon = "send",
                enabled = model.draft.isNotBlank(),
            )
        }
    }
}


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
        // One rail item per visible conversation, with the selected one marked by comparing ids
        // and a click lambda remembered per model and conversation.
        val items = model.visible.map { c ->
            val onClick = androidx.compose.runtime.remember(model, c) { { model.open(c.id) } }
            PaneRailItem(
                key      = c.id,
                label    = model.titleOf(c),
                icon     = "spark",
                selected = c.id == model.selectedId,
                onClick  = onClick,
            )
        }
        TeddPaneRail(
            expand          = expand,
            items           = items,
            title           = "la liste des conversations",
        )
    }
}

// ─── Conversations list ───────────────────────────────────────────────────────

@Composable
private fun conversationsContent(model: AssistantModel, skillName: String, onClose: () -> Unit) {
    // The wide layout's expanded pane is the same list used in compact mode, with compact = false
    // and no outer padding.
    ConversationList(model, skillName, compact = false, onClose = onClose, modifier = Modifier.fillMaxSize())
}


private fun conversationKey(c: Assistant_conversation): Any {
    // Rows are keyed by conversation id, so each row keeps its identity when the list is filtered
    // or reordered.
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
    // These two notices tell apart "no conversations at all" from "none match the current list".
    // For example, three conversations with a search that hides all of them give the no-results
    // notice.
    if (model.conversations.isEmpty()) {
        item { noConversationsNotice() }
    } else if (list.isEmpty()) {
        item { noResultsNotice() }
    }
    items(
        list,
        key = ::conversationKey,
    ) { c -> ConversationRow(model, c, c.id == model.selectedId) }
    // The trash section follows the rows whenever anything is trashed, even when there are no
    // conversations at all.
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
    // Messages are keyed by id, so a growing streamed message stays the same lazy item.
    return m.id
}

private fun LazyListScope.shownItems(
    shown:     List<ShownMessage>,
    model:     AssistantModel,
    compact:   Boolean,
    opened:    androidx.compose.runtime.MutableState<Pair<Source, Skill_resource?>?>,
) {
    // The empty notice replaces the thread only when there are no messages; items() then adds
    // nothing.
    if (shown.isEmpty()) {
        item { noMessagesNotice() }
    }
    items(
        shown,
        key = ::shownKey,
    ) { m -> shownItem(message = m, model = model, compact = compact, opened = opened) }
}

private fun openedPair(opened: androidx.compose.runtime.MutableState<Pair<Source, Skill_resource?>?>): Pair<Source, Skill_resource?>? {
    return opened.value
}

private fun setOpenedPair(opened: androidx.compose.runtime.MutableState<Pair<Source, Skill_resource?>?>, pair: Pair<Source, Skill_resource?>?) {
    // shownItem calls this to fill the pane's opened state, and that state makes ConversationPane
    // show SourceDialog.
    opened.value = pair
}


// Message text on a sunken rounded background.
@Composable
private fun MessageBubble(message: ShownMessage) {
    Text(
        text = message.text,
        modifier = Modifier
            .background(color = TeddTokens.surfaceSunken, shape = RoundedCornerShape(TeddTokens.rMd))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = TeddTokens.ink,
        style = TeddType.bodyLg,
    )
}

// Message text without any background.
@Composable
private fun MessageLabel(message: ShownMessage) {
    Text(
        text = message.text,
        color = TeddTokens.ink,
        style = TeddType.bodyLg,
    )
}

// Links are opened directly (failures ignored); any other resource goes to the open callback.
private fun SourceOpen(
    resource: Skill_resource?,
    onOpen: (Source, Skill_resource?) -> Unit,
    source: Source,
    uri: UriHandler,
) {
    val url = resource?.url
    if (resource?.origin == "link" && url != null) {
        runCatching { uri.openUri(url) }
    } else {
        onOpen(source, resource)
    }
}

@Composable
private fun ColumnScope.SourceRow(
    source: Source,
    deleted: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = source.title,
                modifier = Modifier.weight(1f, fill = false),
                color = if (deleted) TeddTokens.inkMuted else TeddTokens.ink,
                style = TeddType.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val where = source.where
            if (where != null) Text(where, color = TeddTokens.inkMuted, style = TeddType.caption)
            if (deleted) Text("source supprim\u00e9e", color = TeddTokens.inkSubtle, style = TeddType.caption)
        }
        if (!source.excerpt.isBlank()) {
            Text(
                text = "\u00ab ${source.excerpt} \u00bb",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}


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
            // "Fiche" is the view's close action. In AssistantPanel that action is an empty
            // lambda, so the button does nothing there.
            TeddButton("Fiche", onClick = onClose, icon = "arrow-left", kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
            Spacer(Modifier.weight(1f))
            TeddButton(
                "Nouvelle",
                onClick = model::newConversation,
                icon = "plus",
                kind = TeddButtonKind.Primary,
                size = TeddButtonSize.Sm,
            )
        }
        Column {
            Text("ASSISTANT", style = TeddType.overline, color = TeddTokens.inkMuted)
            Text(skillName, style = TeddType.title2, color = TeddTokens.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // The search field only appears once the list is long enough, or while a search is active.
        if (model.conversations.size > 4 || model.search.isNotEmpty()) {
            // Edits go through onSearchChanged, which writes model.search; the list below is read
            // from model.visible.
            TeddField(
                "Rechercher",
                model.search,
                { onSearchChanged(model, it) },
                placeholder = "Un titre de conversation",
            )
        }
        // In the wide layout with a selection, ConversationPane draws the notice bar, so this copy
        // is skipped to avoid showing it twice.
        if (model.selectedId == null || compact) NoticeBar(model)
        val list = model.visible
        // weight(1f) gives the scrolling list all the height left below the header, search field
        // and notice.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            conversationItems(model, list)
        }
    }
}

/** Met à jour la recherche. */
private fun onSearchChanged(model: AssistantModel, value: String) {
    model.search = value
}


/*
 * One conversation in the drawer: the title and the date, then the last
 * answer (or the refusal message), with a menu to rename or delete it.
 */
@Composable
private fun ConversationRow(model: AssistantModel, c: Assistant_conversation, selected: Boolean) {
    val shape = RoundedCornerShape(TeddTokens.rMd)
    // Clipping comes before the background and the click, so both the fill and the ripple follow
    // the rounded shape; the selected row gets the sunken fill.
    Row(
        Modifier.fillMaxWidth()
            .clip(shape)
            .background(if (selected) TeddTokens.surfaceSunken else TeddTokens.bg, shape)
            .clickable { model.open(c.id) }
            .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val title = model.titleOf(c)
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = if (c.title.isNullOrBlank()) TeddTokens.inkMuted else TeddTokens.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = TeddType.bodyStrong
                )
                // The date is taken from the last message time, falling back to the creation time;
                // when both are null, no date is shown.
                day(c.last_message_at ?: c.created_at)?.let {
                    Text(
                        it,
                        color = TeddTokens.inkSubtle,
                        style = TeddType.caption
                    )
                }
            }
            // A push error replaces the last answer with the refusal text in the danger colour;
            // otherwise the cached last answer is shown, and nothing is shown when there isn't
            // one.
            val answer = if (c.push_error != null)
                AssistantTexts.errorMessage("conversation_refused")
            else model.lastAnswers[c.id]
            answer?.let {
                Text(
                    it,
                    color = if (c.push_error != null) TeddTokens.danger
                    else TeddTokens.inkMuted,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = TeddType.caption
                )
            }
        }
        ProjectMoreMenu(
            listOf(
                MenuAction("Renommer", "edit", { model.startRename(c) }),
                MenuAction("Supprimer", "trash", { model.delete(c) }, true)
            ),
            28.dp
        )
    }
}


/**
 * Fenêtre qui matérialise une « Source » citée par l'assistant : le passage exact
 * quand il est présent, le texte de la ressource (tronqué à 4000 caractères),
 * l'origine et le format. Fermable au bouton.
 */
@Composable
private fun SourceDialog(source: Source, resource: Skill_resource?, onClose: () -> Unit) {
    Dialog(onDismissRequest = onClose) {
        // Modifier order matters here: the outer 16 dp padding leaves a margin outside the
        // background, the height cap comes before verticalScroll so long texts scroll inside the
        // box, and the inner 24 dp padding scrolls with the content.
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth()
                .padding(16.dp)
                .heightIn(max = 640.dp)
                .background(TeddTokens.surfaceOverlay, RoundedCornerShape(TeddTokens.rLg))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rLg))
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The resource's own title wins over the title cited in the source.
            Text(resource?.title ?: source.title, color = TeddTokens.ink, style = TeddType.title2)
            // The meta line joins whichever of the format label and location exist, with " · ";
            // when both are missing it is an empty line.
            Text(
                listOfNotNull(
                    resource?.let { ResourceRules.formatLabel(it.origin, it.format) },
                    source.where,
                ).joinToString(" · "),
                color = TeddTokens.inkMuted, style = TeddType.caption,
            )

            if (source.excerpt.isNotBlank()) {
                Text("« ${source.excerpt} »", color = TeddTokens.ink, style = TeddType.bodyLg)
            }

            // The resource text is shown only when it is present and not blank, and it can be
            // selected for copying.
            resource?.body?.takeIf { it.isNotBlank() }?.let { body ->
                Text("TEXTE DE LA RESSOURCE", color = TeddTokens.inkSubtle, style = TeddType.overline)
                SelectionContainer {
                    Text(
                        body.take(4000) + if (body.length > 4000) "…" else "",
                        color = TeddTokens.inkMuted, style = TeddType.body,
                    )
                }
            }
            // File resources get a hint telling the reader where the file itself is found.
            if (resource?.origin == "file") {
                Text(
                    "Le fichier est dans la section Ressources de la compétence.",
                    color = TeddTokens.inkMuted, style = TeddType.caption,
                )
            }
            TeddButton("Fermer", onClose, kind = TeddButtonKind.Secondary)
        }
    }
}


/**
 * Entry point for the assistant: builds the model from the repositories, the current sync
 * bindings and the current server session, and shows it in [AssistantView].
 */
@Composable
fun AssistantScreen(
    repos: TeddRepositories,
    skillId: String,
    skillName: String,
    compact: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val sync = LocalSyncBindings.current
    val server = LocalServerSession.current
    // The safe call makes the sync callback a no-op when no sync bindings are provided.
    val model = rememberAssistantModel(repos.assistant, repos.db, skillId, server) { sync?.onSyncNow() }
    AssistantView(model, skillName, compact, onClose, modifier)
}

/**
 * Assistant without a server session or close action; opens [openConversation] when one is given.
 */
@Composable
fun AssistantPanel(
    repos: TeddRepositories,
    skillId: String,
    skillName: String,
    compact: Boolean,
    openConversation: String? = null,
) {
    // Builds the model with no server session and an empty sync callback.
    val model = rememberAssistantModel(repos.assistant, repos.db, skillId, null) { }
    // Whenever openConversation changes to a non-null id, that conversation is opened; changing it
    // to null does not close the current one.
    LaunchedEffect(openConversation) { if (openConversation != null) model.open(openConversation) }
    // onClose is empty, so the list's "Fiche" button has no effect in this panel.
    AssistantView(model, skillName, compact, onClose = { })
}


/**
 * Boîte de dialogue de renommage d'une conversation.
 */
@Composable
private fun RenameConversationDialog(model: AssistantModel) {
    // Guards against being composed when no rename is in progress.
    if (model.renaming == null) return
    // Dismissing the dialog and "Annuler" share this action, which ends the rename by clearing
    // model.renaming.
    val close = { model.renaming = null }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier =
                Modifier.widthIn(max = 480.dp)
                    .fillMaxWidth()
                    .padding(16.dp)
                    .background(TeddTokens.surfaceOverlay, RoundedCornerShape(TeddTokens.rLg))
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rLg))
                    .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "Renommer la conversation",
                color = TeddTokens.ink,
                style = TeddType.title2,
            )
            // Each edit clears the previous error, so an old message disappears as soon as the
            // title changes.
            TeddField(
                "Titre",
                model.renameText,
                onChange = {
                    model.renameText = it
                    model.renameError = null
                },
            )
            // The error set by the model stays under the field until the next edit.
            model.renameError?.let { Text(it, color = TeddTokens.danger, style = TeddType.body) }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TeddButton(
                    "Enregistrer",
                    onClick = model::confirmRename,
                    kind = TeddButtonKind.Primary,
                    modifier = Modifier.weight(1f),
                )
                TeddButton(
                    "Annuler",
                    onClick = close,
                    kind = TeddButtonKind.Ghost,
                )
            }
        }
    }
}

// The placeholder of the composer: shown under the field while the draft is empty.
@Composable
private fun textPlaceholder(value: String, placeholder: String, inner: @Composable () -> Unit) {
    // Drawn before inner, so the field's text layer sits over it. It checks isEmpty, not isBlank,
    // so a draft of a single space hides the placeholder while Send stays disabled.
    if (value.isEmpty()) Text(placeholder, color = TeddTokens.inkSubtle, fontSize = 14.sp)
    inner()
}

// The empty states, drawn by the shared lambdas of AssistantViewSingletons.
@Composable
private fun LazyItemScope.noConversationsNotice() =
    AssistantViewSingletons.noConversationsNotice()(this)

@Composable
private fun LazyItemScope.noResultsNotice() =
    AssistantViewSingletons.noResultsNotice()(this)

@Composable
private fun LazyItemScope.noMessagesNotice() =
    AssistantViewSingletons.noMessagesNotice()(this)

/**
 * One message of the thread: the reader's words in a bubble pushed to the right; the assistant's
 * answer as plain text with its note and the sources it cites. Opening a source fills [opened].
 */
@Composable
private fun shownItem(
    message: ShownMessage,
    model: AssistantModel,
    compact: Boolean,
    opened: androidx.compose.runtime.MutableState<Pair<Source, Skill_resource?>?>,
) {
    // The reader's messages go to the right, while the assistant's answers use the full width with
    // their note and sources underneath.
    if (message.fromUser) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Compact layouts leave less empty room, so the reader's text gets more of the width.
            Spacer(Modifier.weight(if (compact) 0.15f else 0.30f))
            // Weights split the row: the spacer takes 15% in compact mode and 30% otherwise, and
            // the bubble hugs the right edge within the rest.
            Box(Modifier.weight(if (compact) 0.85f else 0.70f), contentAlignment = Alignment.CenterEnd) {
                SelectionContainer { MessageBubble(message) }
            }
        }
    } else {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty answer shows "…" only while it is streaming; an empty answer in any other
            // status shows no text line.
            if (message.text.isNotEmpty()) {
                SelectionContainer { MessageLabel(message) }
            } else if (message.status == "streaming") {
                Text("…", style = TeddType.bodyLg, color = TeddTokens.inkMuted)
            }
            // The note is drawn in the danger colour only when the answer failed.
            message.note?.let {
                // The note is drawn in the danger colour only when the answer failed.
                Text(it, style = TeddType.caption, color = if (message.status == "failed") TeddTokens.danger else TeddTokens.inkMuted)
            }
            // Cited sources are listed only when there are some, and choosing one stores the
            // source/resource pair that opens SourceDialog.
            if (message.sources.isNotEmpty()) {
                SourcesBlock(model, message.sources) { source, resource -> setOpenedPair(opened, source to resource) }
            }
        }
    }
}
