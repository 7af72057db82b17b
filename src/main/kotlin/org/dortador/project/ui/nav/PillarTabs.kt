/*
 * Shows a three-way switch between the Objectives, Projects and Skills sections, as a TeddTabs
 * strip or a segmented control depending on compact. Selection is not stored here: the highlight
 * follows current, and the caller must change current after onNavigate. Picking the section that
 * is already current does not call onNavigate on either path.
 */
package org.dortador.project.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddCardShadow
import org.dortador.project.ui.teddClickable

/**
 * Objectives / Projects / Skills tabs. When [compact] is false this is a [TeddTabs] strip;
 * otherwise it is a segmented control.
 */
@Composable
fun PillarTabs(current: Section, onNavigate: (Section) -> Unit, compact: Boolean, modifier: Modifier = Modifier) {
    // This list sets the display order. Each section's enum name serves as its TeddTabs id.
    val sections = listOf(Section.Objectives, Section.Projects, Section.Skills)

    if (!compact) {
        // onSelect turns the name back into a Section. It yields null for the current section or
        // an unknown name, and null is ignored.
        TeddTabs(
            sections.map { TeddTab(it.name, it.label) },
            selected = current.name,
            onSelect = { name -> sections.firstOrNull { it.name == name && it != current }?.let { onNavigate(it) } },
            modifier.padding(start = TeddSpace.S8, top = TeddSpace.S4),
        )
    } else {
        // Compact: segmented control
        val shape = RoundedCornerShape(TeddTokens.RSm)
        // The track's corner radius is RSm plus 3.dp to match its 3.dp inner padding, so segment
        // corners sit evenly inside it.
        Row(
            modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RSm + 3.dp))
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            sections.forEach { s ->
                val selected = s == current
                // With weight 1f the three segments share the width equally. Only the selected one
                // gets a shadow and a surface fill.
                Box(
                    Modifier
                        .weight(1f)
                        .then(if (selected) Modifier.teddCardShadow(shape = shape) else Modifier)
                        .teddClickable(
                            onClick = { if (!selected) onNavigate(s) },
                            shape = shape,
                            fill = if (selected) TeddTokens.surface else Color.Transparent,
                            hover = if (selected) TeddTokens.surface else Color.Transparent,
                            role = Role.Tab,
                        )
                        .height(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // maxLines = 1 keeps a long label to one line inside the fixed 32.dp segment
                    // height.
                    Text(
                        s.label,
                        color = if (selected) TeddTokens.ink else TeddTokens.inkMuted,
                        maxLines = 1,
                        style = TeddType.label,
                    )
                }
            }
        }
    }
}
