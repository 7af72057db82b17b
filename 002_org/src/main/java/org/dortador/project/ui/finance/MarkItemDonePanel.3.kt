package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddTokens

@Composable
private fun SimpleTextField(
    value: String,
    onValueChange: (String) -> Unit,
) {
    // The height is fixed at 38dp, so the field below is single-line. Padding comes last, so the
    // 12dp inset sits inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = TeddTokens.ink, fontSize = 13.sp),
            singleLine = true,
            cursorBrush = SolidColor(TeddTokens.limeStrong),
        )
    }
}

// Accepts the input only if it consists of digits and decimal separators.
private fun onAmountChanged(actualDelegate: MutableState<String>, v: String) {
    // An empty string passes, since all() is true on it, so the amount can be cleared. Rejected
    // edits keep the previous value. isDigit() also accepts non-ASCII Unicode digits.
    if (v.all { it.isDigit() || it == '.' || it == ',' }) {
        actualDelegate.value = v
    }
}

// Shows a "0" placeholder while the amount is empty.
@Composable
private fun AmountDecorationBox(
    actualDelegate: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    if (actualDelegate.value.isEmpty()) {
        Text(text = "0", color = TeddTokens.inkMuted, fontSize = 28.sp)
    }
    // inner() must run even while the placeholder shows, or the text field and its cursor
    // disappear when empty.
    inner()
}

/**
 * Stores input unchanged, with no filtering, unlike onAmountChanged.
 */
private fun onAccountIdChange(
    accountIdDelegate: MutableState<String>,
    it: String,
) {
    accountIdDelegate.value = it
}

private fun onDescriptionChange(
    descriptionDelegate: MutableState<String>,
    it: String,
) {
    descriptionDelegate.value = it
}

private fun onDateChange(
    dateDelegate: MutableState<String>,
    it: String,
) {
    dateDelegate.value = it
}
