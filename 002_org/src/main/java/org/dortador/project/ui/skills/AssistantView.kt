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

/**
 * The side pane starts at 320 dp and is held between 240 and 480 dp.
 */
private val CONVERSATIONS_PANE = PaneSpec(
    id = "assistant.conversations",
    defaultWidth = 320.dp,
    minWidth = 240.dp,
    maxWidth = 480.dp,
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
    // The rename dialog is placed after both branches inside this box, so it is shown in compact
    // and wide layouts alike.
    Box(modifier = modifier.fillMaxSize().background(TeddTokens.bg)) {
        if (compact) {
            // In compact mode the selection alone decides which full-screen view shows: no
            // selected id shows the list.
            if (model.selectedId == null) {
                ConversationList(
                    model = model,
                    skillName = skillName,
                    compact = true,
                    onClose = onClose,
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                )
            } else {
                // In compact mode the pane replaces the list, so onBack (model.close) is the only
                // route back to it.
                ConversationPane(
                    model = model,
                    compact = true,
                    onBack = model::close,
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
                )
            }
        } else {
            Row(modifier = Modifier.fillMaxSize()) {
                TeddSidePane(
                    spec = CONVERSATIONS_PANE,
                    contentLabel = "la liste des conversations",
                    header = { expand -> conversationsPaneHeader(model, expand) },
                ) { conversationsPaneContent(model, skillName, onClose) }
                // With nothing selected, the wide layout shows an empty state whose button starts
                // a new conversation.
                if (model.selectedId == null) {
                    Box(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 420 dp cap keeps the prompt text from stretching across a wide
                        // content zone.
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
                                leadingIcon = "plus",
                            )
                        }
                    }
                } else {
                    // onBack is null here because the conversation list stays visible in the side
                    // pane, so only compact mode needs a back action.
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
