package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

@Composable
fun AssistantScreen(
    repos: TeddRepositories,
    skillId: String,
    skillName: String,
    compact: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) = assistantScreenUpdate(repos, skillId, skillName, compact, onClose, modifier)

/**
 * Boîte de dialogue de renommage d'une conversation.
 */
@Composable
private fun RenameConversationDialog(model: AssistantModel) {
    // The dialog exists only while renaming is non-null.
    if (model.renaming == null) return
    // Dismissing and Annuler share this; only renaming is reset, so renameText and renameError
    // keep their values.
    val close = { model.renaming = null }
    // Platform default width is turned off so the widthIn cap of 480 dp, not the platform's dialog
    // width, limits the dialog.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Modifier order matters: the first 16 dp padding is an outer margin outside the
        // background and border, while the last 24 dp is inner spacing inside them.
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
            // Each edit clears renameError, so a stale message disappears on the next keystroke.
            TeddField(
                "Titre",
                model.renameText,
                onChange = {
                    model.renameText = it
                    model.renameError = null
                },
            )
            model.renameError?.let { Text(it, color = TeddTokens.danger, style = TeddType.body) }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Weight 1 gives Enregistrer all width left over after Annuler's natural width.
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

/**
 * Panneau de l'assistant, à inclure dans une mise en page ; [openConversation]
 * propose la conversation à ouvrir.
 */
@Composable
fun AssistantPanel(
    repos: TeddRepositories,
    skillId: String,
    skillName: String,
    compact: Boolean,
    openConversation: String? = null,
) = assistantPanelUpdate(repos, skillId, skillName, compact, openConversation)
