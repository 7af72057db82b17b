package org.dortador.project.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Quick-capture row: a text field with an add button and a close link.
@Composable
fun TodayQuickCapture(model: TodayModel, horizontalPadding: Dp) {
    // The padding after the border puts the 12/8 dp inset inside the outline. Clip, background and
    // border share one shape so their corners match.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = horizontalPadding, end = horizontalPadding, top = 10.dp)
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon("plus", size = 14.dp, color = TeddTokens.limeStrong, strokeWidth = 2.2.dp)
        // weight(1f) gives the field all width left between the icon and the two buttons.
        BasicTextField(
            value = model.quickDraft,
            onValueChange = { model.quickDraft = it },
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = TeddTokens.ink, fontSize = 13.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { model.submitQuick() }),
            singleLine = true,
            cursorBrush = SolidColor(TeddTokens.limeStrong),
            decorationBox = { inner ->
                if (model.quickDraft.isEmpty()) {
                    // The placeholder shows only for an exactly empty draft; a single space hides
                    // it. It is drawn before inner() so the field sits above it.
                    Text("Ajouter une tâche…", color = TeddTokens.dim, fontSize = 13.sp)
                }
                inner()
            },
        )
        // Enabled only when the draft has non-whitespace text, so a draft of only spaces leaves
        // the button disabled. The keyboard Done action calls submitQuick without this check.
        TeddButton("Ajouter", onClick = model::submitQuick, kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm, enabled = model.quickDraft.trim().isNotEmpty())
        // Closing only sets quickOpen to false; this row does not clear quickDraft.
        GhostLink("Fermer", onClick = { model.quickOpen = false })
    }
}
