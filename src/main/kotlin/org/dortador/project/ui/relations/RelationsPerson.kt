/*
 * Renders one person's page as a single scrolling column built from a PersonView: a header, the
 * score card, action pills, the journal, known answers, links and an optional fiche block. The
 * score, journal and knowledge counts arrive prebuilt on view.score and view.knowledge, while
 * answers, links and other people are read from ctx.book during composition. Apart from the back
 * button and opening a linked person, every control either asks ctx to show a sheet target or
 * passes ids to ctx.model.delete. Nothing is edited on the page itself.
 */
package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.relations.ActionNature
import org.dortador.project.relations.ActionType
import org.dortador.project.relations.Circle
import org.dortador.project.relations.LinkType
import org.dortador.project.relations.PersonView
import org.dortador.project.relations.RelationDates
import org.dortador.project.relations.RelationQuestions
import org.dortador.project.relations.RelationScore
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddClickable

/**
 * A person's page: who she is, the note of the relation and its journal, what I know of her (the
 * question bank and my own questions) and her links; every entry is added through the sheets.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PersonPage(ctx: RelCtx, view: PersonView, onBack: () -> Unit) {
    val data = view.data
    val score = view.score
    // Compact layouts use the smaller horizontal padding s4, and the others use s8.
    val pad = if (ctx.compact) TeddSpace.s4 else TeddSpace.s8
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = pad, vertical = TeddSpace.s4),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            TeddIconButton(onClick = onBack, icon = backIcon)
            Avatar(data, 48.dp)
            Column(Modifier.weight(1f)) {
                Text(data.name, color = TeddTokens.ink, style = TeddType.title1)
                // Blank parts are dropped before joining, so a person with circle label "A" and an
                // empty role shows just "A", with no trailing separator.
                Text(
                    listOf(Circle.of(data.circle).label, data.role).filter { it.isNotBlank() }.joinToString(" · "),
                    color = TeddTokens.inkMuted, style = TeddType.body,
                )
            }
            Stars(data.importance)
            TeddIconButton(onClick = { ctx.show(RelSheetTarget.Person(view.id)) }, icon = editIcon)
        }

        TeddCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
                Text(RelationScore.format(score.note), color = TeddTokens.ink, style = TeddType.title1)
                TrendText(score.trend)
                // The weighted empty box takes the free width and pushes the tier label to the
                // row's end.
                Box(Modifier.weight(1f))
                Text(score.tier.label.uppercase(), color = TeddTokens.inkMuted, style = TeddType.overline)
            }
            Meter(score.tierProgress, Circle.of(data.circle).color, Modifier.fillMaxWidth().padding(top = 6.dp))
            // A null lastContact always reads "Jamais contactée", whatever silenceDays holds. The
            // rhythm part is added only when rhythmDays is positive, and the whole line turns
            // danger-coloured when score.overdue is set.
            Text(
                (if (score.lastContact == null) "Jamais contactée" else "Dernier contact : ${RelationDates.ago(score.silenceDays)}") +
                    (if (data.rhythmDays > 0) " · rythme ${RelationDates.rhythmLabel(data.rhythmDays)}" else ""),
                color = if (score.overdue) TeddTokens.danger else TeddTokens.inkMuted, style = TeddType.caption,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            RelPill("J'ai fait quelque chose", primary = true, icon = "plus") { ctx.show(RelSheetTarget.Action(view.id)) }
            RelPill("Un faux pas", icon = "alert") { ctx.show(RelSheetTarget.Action(view.id, bad = true)) }
            RelPill("Une question à moi", icon = "note") { ctx.show(RelSheetTarget.Answer(view.id, null)) }
            RelPill("Lier à quelqu'un", icon = "link") { ctx.show(RelSheetTarget.Link(view.id)) }
        }

        // Journal: gains and faults, newest first; an open fault offers its repair.
        BlockTitle("Journal", trailing = "${score.journal.size}")
        // The message and the loop below are independent, so with an empty journal only the
        // message shows.
        if (score.journal.isEmpty()) Text("Rien de noté pour l'instant.", color = TeddTokens.inkSubtle, style = TeddType.body)
        score.journal.forEach { entry ->
            val action = entry.action
            val type = ActionType.of(action.data.type)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
                Column(Modifier.weight(1f)) {
                    Text(type.label, color = TeddTokens.ink, style = TeddType.bodyStrong)
                    Text(
                        listOf(TeddDates.formatShort(action.data.day) ?: action.data.day, action.data.note).filter { it.isNotBlank() }.joinToString(" · "),
                        color = TeddTokens.inkMuted, style = TeddType.caption,
                    )
                }
                // Zero points count as a gain and use the success colour; only negative points use
                // danger.
                Text(RelationScore.signed(entry.points), color = if (entry.points < 0) TeddTokens.danger else TeddTokens.success, style = TeddType.label)
                // The repair pill shows only on Bad entries not yet repaired. It opens the action
                // sheet with repairs set to this action's id, and the sheet then offers only the
                // Repair type.
                if (type.nature == ActionNature.Bad && !entry.repaired) {
                    RelPill("Réparer") { ctx.show(RelSheetTarget.Action(view.id, repairs = action.id)) }
                }
                // Deletes this action's id at once, with no confirmation step.
                TeddIconButton(onClick = { ctx.model.delete(listOf(action.id)) }, icon = deleteIcon)
            }
        }

        // What I know of her: the bank's questions, then my own.
        BlockTitle("Ce que je sais d'elle", trailing = "${view.knowledge.known}/${view.knowledge.total}")
        // Fetched once per composition, then searched for each bank question below.
        val answers = ctx.book.answersOf(view.id)
        RelationQuestions.groups.forEach { group ->
            Text(group.title, color = TeddTokens.inkMuted, style = TeddType.overline)
            group.questions.forEach { q ->
                val a = answers.firstOrNull { it.data.question == q.key }?.data?.answer
                Row(
                    Modifier.fillMaxWidth().teddClickable({ ctx.show(RelSheetTarget.Answer(view.id, q.key)) }).padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
                ) {
                    Text(q.label, color = TeddTokens.ink, style = TeddType.body, modifier = Modifier.weight(1f))
                    // A missing or blank answer shows "—" in the subtle colour, so the row still
                    // gives the user something to tap.
                    Text(a?.takeIf { it.isNotBlank() } ?: "—", color = if (a.isNullOrBlank()) TeddTokens.inkSubtle else TeddTokens.ink, style = TeddType.body, modifier = Modifier.weight(1f))
                }
            }
        }
        // Own questions are listed after all bank groups, in the order the book returns them.
        // Tapping one reopens the answer sheet with its stored question as the key.
        answers.filter { RelationQuestions.isCustom(it.data.question) }.forEach { a ->
            Row(
                Modifier.fillMaxWidth().teddClickable({ ctx.show(RelSheetTarget.Answer(view.id, a.data.question)) }).padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
            ) {
                Text(RelationQuestions.label(a.data.question), color = TeddTokens.ink, style = TeddType.body, modifier = Modifier.weight(1f))
                Text(a.data.answer, color = TeddTokens.ink, style = TeddType.body, modifier = Modifier.weight(1f))
            }
        }

        // Links: each names the other person, who can be opened.
        val links = ctx.book.linksOf(view.id)
        BlockTitle("Liens", trailing = "${links.size}")
        links.forEach { link ->
            val otherId = if (link.data.fromId == view.id) link.data.toId else link.data.fromId
            // A link whose other person is not in the book is skipped here. The header count above
            // uses links.size, which still includes it.
            val other = ctx.book.person(otherId) ?: return@forEach
            val type = LinkType.of(link.data.type)
            // Direction decides the word order. A link from this person reads "Name est label
            // Other", and a link pointing to this person puts the other name first.
            val sentence = if (link.data.fromId == view.id) "${data.name} est ${type.label} ${other.data.name}"
                else "${other.data.name} est ${type.label} ${data.name}"
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(sentence, color = TeddTokens.ink, style = TeddType.body, modifier = Modifier.weight(1f).teddClickable({ ctx.openPerson(otherId) }))
                TeddIconButton(onClick = { ctx.model.delete(listOf(link.id)) }, icon = deleteIcon)
            }
        }

        // The fiche block appears only when at least one of met, about or birthday is non-blank.
        if (data.met.isNotBlank() || data.about.isNotBlank() || data.birthday.isNotBlank()) {
            BlockTitle("Fiche")
            // When formatBirthday returns null, the birthday line is left out, even though a
            // non-blank birthday was enough to show the block.
            RelationDates.formatBirthday(data.birthday)?.let { Text("Anniversaire : $it", color = TeddTokens.ink, style = TeddType.body) }
            if (data.met.isNotBlank()) Text("Rencontrée : ${data.met}", color = TeddTokens.ink, style = TeddType.body)
            if (data.about.isNotBlank()) Text(data.about, color = TeddTokens.inkMuted, style = TeddType.body)
        }
    }
}
