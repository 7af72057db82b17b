package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// One language slot of a role: the existing page with its actions, or a prompt to write it.
@Composable
private fun RoleSlot(
    model: AdminModel,
    role: String,
    lang: String,
    page: ServerPublication?,
    other: ServerPublication?,
    modifier: Modifier,
) {
    TeddCard(modifier = modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            // other is only read when this language has no page yet.
            if (page != null) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        page.title,
                        color = TeddTokens.ink,
                        style = TeddType.bodyStrong,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Example: lang "fr" and slug "contact" show "/fr/contact · " followed by the
                    // formatted publish day, kept to one line.
                    Text(
                        "/${page.lang}/${page.slug} · ${formatDay(page.published_at_ms)}",
                        color = TeddTokens.inkMuted,
                        style = TeddType.monoSm.copy(fontSize = 11.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                RowActions(model, page, editable = true, onEdit = { model.openEditor(page) })
            } else {
                RubricHint(
                    if (other != null) {
                        "La version ${langName(other.lang)}e existe : celle-ci lui sera reliée."
                    } else {
                        "Le site n'a pas encore cette page dans cette langue."
                    },
                )
                // Passing other's id links the new draft to the existing version in the other
                // language, as the hint promises; with no other version, null starts an unlinked
                // page. The button is off while model.busy is set.
                TeddButton(
                    "Rédiger en ${langName(lang)}",
                    { model.newDraft("page", lang, role, other?.id) },
                    variant = TeddButtonKind.Primary,
                    size = TeddButtonSize.Sm,
                    icon = "plus",
                    enabled = !model.busy,
                )
            }
        }
    }
}
