/*
 * Renders a labelled text input with an optional leading icon, trailing content, placeholder and
 * helper line, plus a helper that supplies a masking transformation for passwords. Focus events
 * from the inner BasicTextField flow through a shared interaction source into the enclosing Row,
 * which switches between its focused and idle ring and border. Each edit goes to onValueChange and
 * then, if given, to onChange.
 */
package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Labelled text field: a label above a single-line field that shows a ring while
 * focused. For a password field pass [visualTransformation]; extra content can be
 * placed after the input via [trailingContent].
 */
@Composable
fun TeddField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    placeholder: String? = null,
    helper: String? = null,
    hint: String? = null,
    onChange: ((String) -> Unit)? = null,
    singleLine: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    // hint stands for the placeholder, onChange for onValueChange and trailing for trailingContent.
    val placeholder = placeholder ?: hint
    // Remembered so the same source survives recomposition; it is handed to BasicTextField, so
    // focus changes in the input reach the Row styling.
    val interactionSource = remember { MutableInteractionSource() }
    // Read through the State delegate, so gaining or losing focus recomposes the Row and swaps its
    // border and ring.
    val focused by interactionSource.collectIsFocusedAsState()
    // Shared by the background and the 1dp border so the two corners line up.
    val shape = RoundedCornerShape(TeddTokens.rSm)

    // If both trailingContent and trailing are passed, only trailingContent is shown, because the
    // elvis operator picks it first.
    Column(modifier) {
        Text(
            label,
            style = TeddType.label,
            color = TeddTokens.ink,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // Single-line fields get a fixed height of controlMd + 6dp, while multi-line fields only
        // get that as a minimum. Both branches of the focus modifier add 3dp padding, so the field
        // does not shift when the 3dp ring appears. The ring's corner radius is rSm + 3dp so it
        // stays concentric with the inner shape.
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (singleLine) Modifier.height(TeddSize.controlMd + 6.dp) else Modifier.heightIn(min = TeddSize.controlMd + 6.dp))
                .then(if (focused) Modifier.border(3.dp, TeddTokens.limeSoft, RoundedCornerShape(TeddTokens.rSm + 3.dp)).padding(3.dp) else Modifier.padding(3.dp))
                .background(TeddTokens.surface, shape)
                .border(1.dp, if (focused) TeddTokens.ink else TeddTokens.lineStrong, shape)
                .padding(horizontal = TeddSpace.s3),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is boxed to 14dp and centred, so larger icon content cannot change the row
            // layout.
            if (leadingIcon != null) Box(Modifier.size(14.dp), contentAlignment = Alignment.Center) { leadingIcon() }
            // Weight 1f gives the input whatever width is left after the icon and trailing
            // content. Multi-line fields get 8dp of vertical padding inside the taller row.
            BasicTextField(
                value = value,
                onValueChange = { onValueChange(it); onChange?.invoke(it) },
                modifier = Modifier.weight(1f).then(if (singleLine) Modifier else Modifier.padding(vertical = 8.dp)),
                textStyle = TeddType.body.copy(color = TeddTokens.ink),
                singleLine = singleLine,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                visualTransformation = visualTransformation,
                interactionSource = interactionSource,
                cursorBrush = SolidColor(TeddTokens.ink),
                decorationBox = { inner ->
                    if (value.isEmpty() && placeholder != null) {
                        // The placeholder shows only while the raw value is empty. With a password
                        // transformation, it disappears as soon as any character is typed.
                        Text(placeholder, style = TeddType.body, color = TeddTokens.inkSubtle, maxLines = 1)
                    }
                    inner()
                },
            )
            (trailingContent ?: trailing)?.invoke()
        }
        // The helper line sits under the field in caption ink.
        if (helper != null) {
            Text(helper, style = TeddType.caption, color = TeddTokens.inkMuted, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/** A visual transformation that masks characters (password fields). */
fun teddPasswordTransformation(): VisualTransformation = PasswordVisualTransformation()
