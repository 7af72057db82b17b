package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Skill_resource
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Message text on a sunken rounded background.
@Composable
private fun MessageBubble(message: ShownMessage) {
    Text(
        text = message.text,
        modifier = Modifier
            .background(color = TeddTokens.surfaceSunken, shape = RoundedCornerShape(TeddTokens.rMd))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = TeddTokens.ink,
        style = TeddType.bodyLg,
    )
}

// Message text without any background.
@Composable
private fun MessageLabel(message: ShownMessage) {
    Text(
        text = message.text,
        color = TeddTokens.ink,
        style = TeddType.bodyLg,
    )
}

// Links are opened directly (failures ignored); any other resource goes to the open callback.
private fun SourceOpen(
    resource: Skill_resource?,
    onOpen: (Source, Skill_resource?) -> Unit,
    source: Source,
    uri: UriHandler,
) {
    // Copied to a local so the null check below smart-casts it for openUri.
    val url = resource?.url
    // Both conditions are needed: a link without a url, or a null resource, falls through to the
    // open callback.
    if (resource?.origin == "link" && url != null) {
        runCatching { uri.openUri(url) }
    } else {
        onOpen(source, resource)
    }
}

/**
 * Shows a source's title with optional location and a deleted marker, then its quoted excerpt.
 */
@Composable
private fun ColumnScope.SourceRow(
    source: Source,
    deleted: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight with fill = false lets a long title shrink and ellipsize so the location and
            // deleted labels stay visible, while a short title keeps its natural width.
            Text(
                text = source.title,
                modifier = Modifier.weight(1f, fill = false),
                color = if (deleted) TeddTokens.inkMuted else TeddTokens.ink,
                style = TeddType.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val where = source.where
            if (where != null) Text(where, color = TeddTokens.inkMuted, style = TeddType.caption)
            if (deleted) Text("source supprim\u00e9e", color = TeddTokens.inkSubtle, style = TeddType.caption)
        }
        // Empty or whitespace-only excerpts show no quote line.
        if (!source.excerpt.isBlank()) {
            Text(
                text = "\u00ab ${source.excerpt} \u00bb",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
