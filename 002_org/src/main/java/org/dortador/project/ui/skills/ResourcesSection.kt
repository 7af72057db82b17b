package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Skill_resource
import org.dortador.project.resources.ResourceRules
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Text in the resources section is not selectable.
@Composable
fun ResourcesSection(model: ResourcesModel, compact: Boolean) {
    DisableSelection {
        resourcesSectionContent(model, compact)
    }
}

@Composable
private fun Notice(text: String, onClose: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the message all remaining width, so long text wraps and the close label
        // keeps its place at the end.
        Text(text, Modifier.weight(1f), style = TeddType.body, color = TeddTokens.ink)
        // The close label has no ripple because indication is null; the interaction source it
        // needs is remembered so it survives recomposition.
        Text(
            "Fermer",
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClose,
            ),
        )
    }
}

/**
 * The when is used as a value, so it must cover every state; a new state will not compile until it
 * is given a tone here. Refused and Failed share the danger tone, while RefreshFailed only warns.
 */
private fun toneOf(state: ResourceRules.State): TeddTagTone = when (state) {
    ResourceRules.State.Ready -> TeddTagTone.Success
    ResourceRules.State.Refused, ResourceRules.State.Failed -> TeddTagTone.Danger
    ResourceRules.State.RefreshFailed -> TeddTagTone.Warning
    ResourceRules.State.Indexing, ResourceRules.State.Uploading -> TeddTagTone.Lime
    ResourceRules.State.Pending -> TeddTagTone.Neutral
}

// Icon name picked by origin first, then by format.
private fun iconOf(r: Skill_resource): String = when {
    // A link or text origin decides the icon even when the format is "image"; format is checked
    // only for other origins.
    r.origin == "link" -> "link"
    r.origin == "text" -> "notes"
    r.format == "image" -> "image"
    else -> "note"
}

@Composable
private fun ResourceRow(
    model: ResourcesModel,
    item: ResourceItem,
    first: Boolean,
    last: Boolean,
    compact: Boolean,
) {
    val r = item.row
    TeddCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    ) {
        resourceRowContent(item, compact, r, model, first, last, this)
    }
}
