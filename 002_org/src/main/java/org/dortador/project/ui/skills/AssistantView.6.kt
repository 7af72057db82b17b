package org.dortador.project.ui.skills

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.valriza.db.Skill_resource
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Lists each source quote as a card that opens its resource, tagging sources whose resource no
 * longer exists as removed.
 */
@Composable
private fun SourcesBlock(
    model: AssistantModel,
    sources: List<Source>,
    onOpen: (Source, Skill_resource) -> Unit,
) {
    // The resources are resolved asynchronously (each `resourceOf` suspends), so the
    // map stays null until every source has been looked up.
    var resources by remember(sources) { mutableStateOf<Map<String, Skill_resource?>?>(null) }
    LaunchedEffect(sources) {
        // Lookups run one after another and the map is published in a single assignment, so every
        // card switches from loading to resolved at once. Sources sharing a resourceId keep the
        // last lookup. A new sources list cancels this effect and starts it again.
        resources = sources.associate { it.resourceId to model.resourceOf(it) }
    }
    val uri = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("SOURCES", style = TeddType.overline, color = TeddTokens.inkSubtle)
        sources.forEach { source ->
            val resolved = resources
            val resource = resolved?.get(source.resourceId)
            // A source only counts as deleted once the lookup has finished without
            // finding its resource; while still loading it is not marked deleted.
            val deleted = resolved != null && resource == null
            TeddCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !deleted) {
                        // While loading, the card is still clickable but resource is null, so a
                        // tap does nothing. runCatching swallows a failed openUri so onOpen still
                        // runs, and a resource without a url only triggers onOpen.
                        resource?.let { res ->
                            res.url?.let { url -> runCatching { uri.openUri(url) } }
                            onOpen(source, res)
                        }
                    },
                padding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(source.quote, style = TeddType.caption, color = TeddTokens.ink)
                        if (deleted) {
                            Text(
                                text = "removed",
                                style = TeddType.overline,
                                color = TeddTokens.inkSubtle,
                            )
                        }
                    }
                    // Hidden for removed sources, matching the disabled click.
                    if (!deleted) {
                        Icon(
                            Icons.AutoMirrored.Outlined.OpenInNew,
                            contentDescription = "Open source",
                            tint = TeddTokens.inkSubtle,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
            }
        }
    }
}
