package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// The composer bar: the draft text field and the button that either stops a running
// request or sends the draft.
@Composable
private fun Composer(model: AssistantModel) {
    // Bottom alignment keeps the button level with the last line while the field grows taller.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom, modifier = Modifier.fillMaxWidth()) {
        // Weight gives the field all the width the button leaves. It grows from 44 to 180 dp with
        // its text, and the clip keeps taller content inside the rounded box.
        Box(
            Modifier
                .weight(1f)
                .heightIn(min = 44.dp, max = 180.dp)
                .clip(RoundedCornerShape(TeddTokens.RMd))
                .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RMd))
                .padding(horizontal = 12.dp, vertical = 12.dp)
        ) {
            BasicTextField(
                value = model.draft,
                onValueChange = { model.draftChanged(it) },
                textStyle = TeddType.body.copy(color = TeddTokens.ink, fontSize = 14.sp),
                cursorBrush = SolidColor(TeddTokens.limeStrong),
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner -> model.draftDecoration(inner) },
            )
        }
        // While a request is running only Stop is shown, so this bar cannot start a second send.
        if (model.asking) {
            TeddButton("Arrêter", model::stop, kind = TeddButtonKind.Secondary, icon = "x")
        } else {
            // A blank or whitespace-only draft leaves Send disabled.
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
