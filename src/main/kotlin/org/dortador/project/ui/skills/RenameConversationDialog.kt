/*
 * Shows a modal Compose dialog for renaming a conversation, reading and writing the title draft
 * held in `AssistantModel`. Dismissing the dialog or pressing Cancel runs the `close` callback
 * without committing. Save calls `commitRename` first and then runs the same callback.
 */
package org.dortador.project.ui.skills

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.dortador.project.db.TeddRepositories
import org.dortador.project.server.LocalServerSession
import org.dortador.project.ui.rememberAfterFrame
import org.dortador.project.ui.settings.LocalSyncBindings

@Composable
private fun RenameConversationDialog(model: AssistantModel) {
    // `close` is shared by the dismiss request, Cancel and Save. Its body sets `model.renaming` to
    // null, which is the only way this code closes the dialog.
    val close = rememberAfterFrame { model.renaming = null }
    // Turning off the platform default width lets the `widthIn` bounds on the `Surface` decide the
    // dialog's width.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            color = MaterialTheme.colorScheme.background,
            contentColor = MaterialTheme.colorScheme.onBackground,
            shape = MetaSurfaceDefaults.ChatBubbleShape,
            tonalElevation = 3.dp,
            modifier = Modifier.widthIn(min = MetaDimensions.DialogMinWidth, max = MetaDimensions.AuthCardMaxWidth),
        ) {
            Column(
                modifier = Modifier.padding(MetaSpacing.ContentPadding),
                verticalArrangement = Arrangement.spacedBy(MetaSpacing.ContentPadding),
            ) {
                MetaBody(Strings.AssistantRenameTitle)
                // The text lives in `model.renameDraft`, not in local state, so edits persist in
                // the model. `singleLine` keeps the title on one line.
                OutlinedTextField(
                    value = model.renameDraft,
                    onValueChange = { model.renameDraft = it },
                    placeholder = { MetaBody(Strings.AssistantRenamePlaceholder) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(MetaSpacing.ContentPadding), modifier = Modifier.fillMaxWidth()) {
                    // This weighted spacer takes up the free width, so both buttons sit at the
                    // row's right end.
                    Spacer(Modifier.weight(1f))
                    MetaTextButton(text = Strings.AssistantCancel, onClick = close)
                    // The draft is committed before `close` runs. Cancel skips `commitRename`, so
                    // its edits are never applied.
                    MetaButton(
                        text = Strings.AssistantRenameSave,
                        onClick = {
                            model.commitRename()
                            close()
                        },
                        variant = MetaButtonVariant.Accent,
                    )
                }
            }
        }
    }
}

