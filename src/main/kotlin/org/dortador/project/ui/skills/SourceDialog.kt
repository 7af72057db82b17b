package org.dortador.project.ui.skills

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valriza.db.Skill_resource
import org.dortador.project.ui.rememberAfterFrame

// Shows the source content in a dialog whose close handler is deferred until after the frame.
@Composable
private fun SourceDialog(source: Source, resource: Skill_resource, onClose: () -> Unit) {
    val close = rememberAfterFrame(onClose)
    // Lay the dialog out without the platform's default width limit.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Content gets the wrapped handler rather than onClose, so closing from inside follows the
        // same path as dismissing the dialog.
        sourceDialogContent(resource, source, close)
    }
}
