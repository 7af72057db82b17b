package org.dortador.project.ui.wall

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.teddClickable
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

@Composable
fun WallComposer(onCreate: (WallDraft) -> Unit) {
    val text = remember { mutableStateOf("") }
    // Holds only "idea" or "quote". The pill's onClick flips between the two, and the pill's label
    // and icon follow it.
    val kind = remember { mutableStateOf("idea") }
    val interactionSource = remember { MutableInteractionSource() }
    // Drives the border colour: ink while the field has focus, lineStrong otherwise.
    val focused = interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(TeddTokens.RMd)
    // Built once per onCreate and reads the state holders when called, so Enter, the IME Done
    // action and the plus button all submit the current text and kind.
    val submit: () -> Unit = remember(onCreate) {
        {
            // Empty or whitespace-only text is ignored and left in the field. The plus button's
            // enabled flag uses the same test.
            if (text.value.isNotBlank()) {
                onCreate(WallDraft(text.value, kind.value))
                // Only the text is cleared after onCreate, so the chosen kind carries over to the
                // next draft.
                text.value = ""
            }
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(TeddTokens.surface, shape)
            .border(1.dp, if (focused.value) TeddTokens.ink else TeddTokens.lineStrong, shape)
            .padding(start = TeddSpace.S4, top = TeddSpace.S2, end = TeddSpace.S2, bottom = TeddSpace.S2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
    ) {
        BasicTextField(
            value = text.value, onValueChange = { text.value = it },
            // Enter pressed on a hardware keyboard submits the draft.
            modifier = Modifier.weight(1f).onPreviewKeyEvent { event ->
                if (event.key == Key.Enter && event.type == KeyEventType.KeyDown) {
                    // Returning true consumes the Enter key-down so the field never receives it.
                    // Key-up and all other keys return false and pass through.
                    submit(); true
                } else {
                    false
                }
            },
            textStyle = TeddType.bodyLg.copy(color = TeddTokens.ink),
            singleLine = true, cursorBrush = SolidColor(TeddTokens.ink),
            interactionSource = interactionSource,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            decorationBox = { inner ->
                if (text.value.isEmpty()) {
                    // Shown only while the text is exactly empty, so whitespace hides it even
                    // though submit stays disabled.
                    BasicText(
                        "Lancer une idée…", style = TeddType.bodyLg.copy(color = TeddTokens.inkSoft),
                        modifier = Modifier.semantics { contentDescription = "Nouvelle idée" },
                    )
                }
                inner()
            },
        )
        WallPill(
            label = if (kind.value == "quote") "Citation" else "Idée",
            active = false,
            icon = if (kind.value == "quote") "quote" else "spark",
            onClick = { kind.value = if (kind.value == "quote") "idea" else "quote" },
        )
        Box(
            Modifier
                .size(36.dp)
                .teddClickable(
                    shape = RoundedCornerShape(TeddTokens.RSm),
                    color = TeddTokens.action,
                    hoverColor = TeddTokens.actionHover,
                    enabled = text.value.isNotBlank(),
                    onClick = submit,
                ),
            contentAlignment = Alignment.Center,
        ) { TeddIcon("plus", size = 18.dp, tint = TeddTokens.onAction) }
    }
}

@Composable
private fun WallPill(label: String, active: Boolean = false, icon: String? = null, chevron: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(TeddTokens.PillRadius)
    // An active pill swaps to the alert colours. The composer always passes false.
    val bg = if (active) TeddTokens.alert else TeddTokens.surface
    val fg = if (active) TeddTokens.alertSoft else TeddTokens.ink
    Row(
        Modifier
            .defaultMinSize(minHeight = 36.dp)
            .background(bg, shape)
            .teddClickable(
                shape = shape,
                color = bg,
                pressColor = TeddTokens.inkMute,
                onClick = onClick,
            )
            .padding(horizontal = TeddSpace.S4),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
    ) {
        // Leading icon and trailing chevron are each drawn only when requested and share the label
        // colour.
        if (icon != null) TeddIcon(icon, size = 14.dp, tint = fg)
        BasicText(label, style = TeddType.labelSm.copy(color = fg))
        if (chevron) TeddIcon("chevron_down", size = 14.dp, tint = fg)
    }
}
