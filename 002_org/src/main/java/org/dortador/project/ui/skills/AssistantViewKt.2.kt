package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Assistant_conversation
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu

/*
 * One conversation in the drawer: the title and the date, then the last
 * answer (or the refusal message), with a menu to rename or delete it.
 */
@Composable
private fun ConversationRow(model: AssistantModel, c: Assistant_conversation, selected: Boolean) {
    // The same shape is used for clipping and background, so the click ripple stays inside the
    // rounded fill.
    val shape = RoundedCornerShape(TeddTokens.rMd)
    Row(
        Modifier.fillMaxWidth()
            .clip(shape)
            .background(if (selected) TeddTokens.surfaceSunken else TeddTokens.bg, shape)
            .clickable { model.open(c.id) }
            .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val title = model.titleOf(c)
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = if (c.title.isNullOrBlank()) TeddTokens.inkMuted else TeddTokens.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = TeddType.bodyStrong
                )
                // A conversation with no message yet is dated by its creation time. If day returns
                // null, the date is simply left out.
                day(c.last_message_at ?: c.created_at)?.let {
                    Text(
                        it,
                        color = TeddTokens.inkSubtle,
                        style = TeddType.caption
                    )
                }
            }
            // A refusal takes precedence over any stored answer. When neither exists, the
            // lastAnswers lookup yields null and the row shows no second line.
            val answer = if (c.push_error != null)
                AssistantTexts.errorMessage("conversation_refused")
            else model.lastAnswers[c.id]
            answer?.let {
                Text(
                    it,
                    color = if (c.push_error != null) TeddTokens.danger
                    else TeddTokens.inkMuted,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = TeddType.caption
                )
            }
        }
        ProjectMoreMenu(
            listOf(
                MenuAction("Renommer", "edit", { model.startRename(c) }),
                MenuAction("Supprimer", "trash", { model.delete(c) }, true)
            ),
            28.dp
        )
    }
}
