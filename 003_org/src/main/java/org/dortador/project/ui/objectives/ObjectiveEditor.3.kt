package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddTokens

@Composable
private fun EditorTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    hint: String? = null,
    required: Boolean = false,
    multiline: Boolean = false,
    italic: Boolean = false,
    errorMessage: String? = null,
) {
    // Any non-null errorMessage counts as an error, even an empty one: the border turns red and an
    // empty message line is still laid out.
    val hasError = errorMessage != null
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Weight 1 lets the label and asterisk take the free width, pushing any hint to the
            // right end.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                Text(
                    label,
                    color = TeddTokens.inkMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (required) {
                    Text(" *", color = TeddTokens.danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            if (hint != null) {
                Text(hint, color = TeddTokens.inkMuted, fontSize = 11.sp)
            }
        }

        val borderColor = if (hasError) TeddTokens.danger.copy(alpha = 0.5f) else TeddTokens.line
        // The height is fixed, so single-line fields use no vertical padding and are centred in
        // 36dp, while multiline text starts at the top of a 72dp box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightForField(multiline)
                .clip(RoundedCornerShape(TeddTokens.rSm))
                .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
                .border(1.dp, borderColor, RoundedCornerShape(TeddTokens.rSm))
                .padding(horizontal = 12.dp, vertical = if (multiline) 10.dp else 0.dp),
            contentAlignment = if (multiline) Alignment.TopStart else Alignment.CenterStart,
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = TeddTokens.ink, fontSize = 13.sp, fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal),
                singleLine = !multiline,
                cursorBrush = SolidColor(TeddTokens.limeStrong),
                decorationBox = { inner ->
                    // Placeholder is drawn under the input while the field is empty
                    Box(Modifier.fillMaxWidth()) {
                        // The placeholder is composed before inner(), so the input is drawn over
                        // it, and it is skipped when the placeholder is null or empty.
                        if (value.isEmpty() && !placeholder.isNullOrEmpty()) {
                            Text(placeholder, color = TeddTokens.inkMuted, fontSize = 13.sp, fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal)
                        }
                        // inner() is the editable text itself; the field shows and edits nothing
                        // unless the decoration box calls it exactly once.
                        inner()
                    }
                },
            )
        }

        if (errorMessage != null) {
            Text(
                errorMessage,
                modifier = Modifier.padding(start = 2.dp, top = 4.dp),
                color = TeddTokens.danger,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Multiline fields are 72dp tall and single-line fields are 36dp.
 */
private fun Modifier.heightForField(multiline: Boolean): Modifier = if (multiline) {
    this.then(Modifier.height(72.dp))
} else {
    this.then(Modifier.height(36.dp))
}
