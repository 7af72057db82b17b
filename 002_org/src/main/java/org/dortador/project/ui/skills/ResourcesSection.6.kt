package org.dortador.project.ui.skills

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Skill_resource
import org.dortador.project.resources.ResourceRules
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu

/**
 * Draws one resource card; compact moves the state tag and retry button from the title row to the
 * lines below it.
 */
@Composable
private fun ResourceRow(
    item: ResourceItem,
    compact: Boolean,
    r: Skill_resource,
    model: ResourcesModel,
    first: Boolean,
    last: Boolean,
) {
    TeddCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                TeddIcon(iconOf(r), size = 16.dp, tint = TeddTokens.inkMuted)
                Text(
                    r.title,
                    color = TeddTokens.ink,
                    style = TeddType.bodyStrong,
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!compact) {
                    // The tag shows a spinner only while the resource is Indexing or Uploading.
                    TeddTag(
                        item.stateLabel,
                        tone = toneOf(item.state),
                        spinner = item.state == ResourceRules.State.Indexing ||
                            item.state == ResourceRules.State.Uploading,
                    )
                    item.retryLabel?.let { lbl ->
                        val onRetry = remember(model, r) { { model.reindex(r) } }
                        TeddButton(
                            lbl,
                            onRetry,
                            kind = TeddButtonKind.Secondary,
                            size = TeddButtonSize.Sm,
                            iconName = "refresh",
                        )
                    }
                }
                // listOfNotNull leaves out Monter on the first row and Descendre on the last, so a
                // sole resource offers only Renommer and Supprimer.
                ProjectMoreMenu(
                    listOfNotNull(
                        MenuAction(
                            "Renommer",
                            "edit",
                            remember(model, r) { { model.startRename(r) } },
                        ),
                        if (!first) {
                            MenuAction(
                                "Monter",
                                "arrow-up",
                                remember(model, r) { { model.moveUp(r) } },
                            )
                        } else {
                            null
                        },
                        if (!last) {
                            MenuAction(
                                "Descendre",
                                "arrow-down",
                                remember(model, r) { { model.moveDown(r) } },
                            )
                        } else {
                            null
                        },
                        MenuAction(
                            "Supprimer",
                            "trash",
                            remember(model, r) { { model.delete(r) } },
                            destructive = true,
                        ),
                    ),
                    size = 28.dp,
                )
            }
            // The 26.dp start inset equals the 16.dp icon plus the 10.dp gap in the row above, so
            // these lines start under the title text.
            Row(
                Modifier.padding(start = 26.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (compact) {
                    TeddTag(
                        item.stateLabel,
                        tone = toneOf(item.state),
                        spinner = item.state == ResourceRules.State.Indexing ||
                            item.state == org.dortador.project.resources.ResourceRules.State.Uploading,
                    )
                }
                // distinct() drops the link title when it equals the type label, so no label shows
                // twice; with no url only the type label is shown.
                Text(
                    listOfNotNull(item.typeLabel, r.url?.let { ResourceRules.titleForLink(it) }).distinct().joinToString(" · "),
                    color = TeddTokens.inkMuted,
                    style = TeddType.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            item.detail?.let {
                Text(
                    it,
                    color = if (item.state == ResourceRules.State.Failed || item.state == ResourceRules.State.Refused) {
                        TeddTokens.danger
                    } else {
                        TeddTokens.inkMuted
                    },
                    style = TeddType.caption,
                    modifier = Modifier.padding(start = 26.dp),
                )
            }
            // In compact mode the retry button sits under the detail, inset to line up with the
            // text above.
            if (compact) {
                item.retryLabel?.let { lbl ->
                    val onRetry = remember(model, r) { { model.reindex(r) } }
                    TeddButton(
                        lbl,
                        onRetry,
                        kind = TeddButtonKind.Secondary,
                        size = org.dortador.project.ui.TeddButtonSize.Sm,
                        iconName = "refresh",
                        modifier = Modifier.padding(start = 26.dp, top = 4.dp),
                    )
                }
            }
        }
    }
}
