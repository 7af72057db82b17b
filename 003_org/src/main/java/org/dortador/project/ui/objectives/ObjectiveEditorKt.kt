@file:JvmName("ObjectiveEditorKt")

package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddTokens

// Segmented control that lets the user pick an objective's status from four options.
@Composable
private fun EditorStatusSelect(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keys are what onValueChange reports and what value is compared against; labels are display
    // only. A value matching no key leaves every segment unhighlighted.
    val options = listOf("draft" to "Brouillon", "active" to "Actif", "done" to "Terminé", "abandoned" to "Abandonné")
    Column(modifier) {
        Text("Statut", color = TeddTokens.inkMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
        // The 3dp padding insets the segments inside the sunken track; each takes weight(1f), so
        // the four share the width equally.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(TeddTokens.rSm)).background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm)).padding(3.dp),
        ) {
            // The remember inside this loop is tied to call position, so the options list must
            // keep a fixed order and length.
            options.forEach { (key, label) ->
                val active = value == key
                // Clipping first keeps the active background inside the rounded corners.
                // indication = null removes the press ripple, so the only feedback is the
                // highlight moving.
                Box(
                    Modifier.weight(1f).height(30.dp).clip(RoundedCornerShape(TeddTokens.rXs))
                        .then(if (active) Modifier.background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rXs)) else Modifier)
                        .clickable(remember { MutableInteractionSource() }, indication = null) { onValueChange(key) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label, color = if (active) TeddTokens.ink else TeddTokens.inkMuted, fontSize = 11.5.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium)
                }
            }
        }
    }
}
