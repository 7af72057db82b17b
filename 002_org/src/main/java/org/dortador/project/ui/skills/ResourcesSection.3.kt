package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valriza.db.Skill_resource
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.rememberAfterFrame

// Dialog frame, add and rename resource dialogs and the text area used in the
// skills resources section.
@Composable
private fun DialogFrame(onClose: () -> Unit, content: @Composable () -> Unit) {
    // Turning off the platform default width lets the dialog frame set its own width instead of
    // the window's fixed dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        dialogFrameBody(content)
    }
}

// ───── Add resource ─────

@Composable
private fun AddResourceDialog(model: ResourcesModel, mode: AddMode) {
    // The close lambda is remembered per model, and the same callback goes to both outside
    // dismissal and the body, so every exit path closes the same way.
    val close = rememberAfterFrame(remember(model) { { model.closeAdd() } })
    DialogFrame(onClose = close) { addResourceDialogBody(model, mode, close) }
}

@Composable
private fun RenameDialog(model: ResourcesModel, r: Skill_resource) {
    // Clearing the renaming target with null is what closes this dialog.
    val close = rememberAfterFrame(remember(model) { { model.setRenaming(null) } })
    DialogFrame(onClose = close) { renameDialogBody(model, close) }
}

@Composable
private fun TextArea(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
) {
    val style = TeddType.body.copy(color = TeddTokens.ink, fontSize = 14.sp)
    val cursor = SolidColor(TeddTokens.limeStrong)
    Box(
        Modifier.fillMaxWidth()
            .heightIn(min = 160.dp, max = 320.dp)
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
            .verticalScroll(rememberScrollState()).padding(12.dp),
    ) {
        BasicTextField(value, onChange, Modifier.fillMaxWidth(),
            textStyle = style, cursorBrush = cursor,
            decorationBox = { inner -> textAreaDecoration(value, placeholder, inner) })
    }
}
