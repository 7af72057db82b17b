/*
 * Gathers every loaded text of a skill into SkillText segments, searches them ignoring case and
 * accents, and shows each match as a clickable card with a highlighted excerpt. textsOf builds the
 * corpus from SkillStats and SkillsModel lookups. findInSkill folds the query and each text,
 * collects every occurrence offset, cuts a snippet around the first one and turns the occurrences
 * inside that snippet into ranges. SkillSearchSection reads and writes the query through
 * model.detailSearch, and HitRow draws each hit and calls model.reveal with its target. Offsets
 * found in folded text are reused on the original text, which works because fold turns each
 * character into exactly one character.
 */
package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddClickable
import org.dortador.project.ui.admin.formatDay

/*
 * Recherche « ctrl F » dans une compétence et aller directement aux occurrences.
 * Tout le texte connu de la compétence (intention, objectifs, actions, tâches,
 * notes de course, cartes) est rassemblé puis filtré.
 */

/** Rassemble tout le texte de la compétence (ce qui est chargé dans [model]/[st]). */
fun textsOf(st: SkillStats, model: SkillsModel): List<SkillText> = buildList {
    // Joins the non-null, non-blank parts with newlines and drops the segment when nothing is
    // left. For example, parts ("Lire", null, " ") give the text "Lire". Writing this.add reaches
    // buildList's add rather than calling this local function again.
    fun add(where: String, title: String, target: SkillTarget?, vararg parts: String?) {
        val text = parts.filterNotNull().filter { it.isNotBlank() }.joinToString("\n")
        if (text.isNotBlank()) this.add(SkillText(where, title, text, target))
    }
    add("Intention", st.skill.name, null, st.skill.intention)
    // Each step's segments carry the step id in their target, so revealing them can open that
    // step.
    for (s in model.parcoursOf(st.skill.id)) {
        add("Étape", s.step.title, SkillTarget("step:${s.step.id}", s.step.id),
            s.step.title, s.step.summary, s.step.level_name, s.step.level_desc)
        for (o in s.objectives) {
            add("Objectif", o.title, SkillTarget("objective:${o.id}", s.step.id),
                o.title, o.description, o.motivation)
            // Tasks hanging directly on the objective are collected here, and tasks under its
            // milestones in the next loop. Both kinds keep the objective id in their target.
            for (a in model.tasksOf(o.id))
                add("Tâche", a.title, SkillTarget("task:${a.id}", s.step.id, o.id), a.title, a.description, a.deliverable, a.acceptance)
            for (j in model.milestonesOf(o.id))
                for (a in model.tasksOf(j.id))
                    add("Tâche", a.title, SkillTarget("task:${a.id}", s.step.id, o.id), a.title, a.description, a.deliverable, a.acceptance)
        }
        // Only leaves whose parent_kind is "project" are listed as actions of the step.
        for (a in s.leaves.filter { it.parent_kind == "project" })
            add("Action", a.title, SkillTarget("task:${a.id}", s.step.id), a.title, a.description, a.deliverable, a.acceptance)
    }
    // Objectives attached to no step get targets with no step id.
    for (o in st.objectives.filter { it.step_id == null }) {
        add("Objectif", o.title, SkillTarget("objective:${o.id}"), o.title, o.description, o.motivation)
        for (a in model.tasksOf(o.id))
            add("Tâche", a.title, SkillTarget("task:${a.id}", objectiveId = o.id), a.title, a.description, a.deliverable, a.acceptance)
    }
    for (p in st.projects) {
        add("Projet", p.name, SkillTarget("project:${p.id}"), p.name, p.description, p.objectives)
        // Only tasks whose parent_kind is "project" count as actions of the project.
        for (a in model.tasksOf(p.id).filter { it.parent_kind == "project" })
            add("Action", a.title, SkillTarget("task:${a.id}"), a.title, a.description, a.deliverable, a.acceptance)
    }
    for (s in st.explanations)
        // A session is titled by its formatted start day, and only its note is searchable.
        add("Note de course", formatSessionDay(s.started_at), SkillTarget("session:${s.id}"), s.note)
    for (m in model.mindMapsOf(st.skill.id))
        // A mind map can be found only by its title.
        add("Carte heuristique", m.title, SkillTarget("map:${m.id}"), m.title)
}

/**
 * Thin wrapper so session titles use the same day format as the admin screens.
 */
private fun formatSessionDay(ms: Long): String = formatDay(ms)

/** Replie un texte en minuscules sans accents, pour une recherche insensible à la casse et aux accents. */
fun fold(text: String): String {
    // The output always has the input's length because each character maps to a single Char. Index
    // i in the folded text therefore points at the same character in the original.
    val sb = StringBuilder(text.length)
    for (c in text) {
        val l = c.lowercaseChar()
        sb.append(when (l) {
            'à', 'á', 'â', 'ã', 'ä' -> 'a'
            'ç' -> 'c'
            'è', 'é', 'ê', 'ë' -> 'e'
            'í', 'î', 'ï' -> 'i'
            'ñ' -> 'n'
            'ó', 'ô', 'õ', 'ö' -> 'o'
            'ù', 'ú', 'û', 'ü' -> 'u'
            'ÿ' -> 'y'
            else -> l
        })
    }
    return sb.toString()
}

/** Filtre les segments qui contiennent [query], avec un extrait autour de la première occurrence. */
fun findInSkill(texts: List<SkillText>, query: String): List<SkillHit> {
    val q = fold(query.trim())
    // After trimming and folding, a one-character or empty query yields no hits.
    if (q.length < 2) return emptyList()   // pas de recherche pour 1 lettre
    val around = 60
    return texts.mapNotNull { st ->
        val hay = fold(st.text)
        // Each search starts one past the previous match, so overlapping matches are all found:
        // "aa" in "aaa" gives 0 and 1. A seed of -1 (no match) is cut by takeWhile, and the
        // generator returns null when nothing more is found, which ends the sequence.
        val occ = generateSequence(hay.indexOf(q)) { prev -> hay.indexOf(q, prev + 1).takeIf { it >= 0 } }
            .takeWhile { it >= 0 }.toList()
        if (occ.isEmpty()) return@mapNotNull null
        // Extrait centré sur la 1re occurrence ; on surligne toutes celles qui y tombent.
        val start = (occ.first() - around).coerceAtLeast(0)
        val end = (occ.first() + q.length + around).coerceAtMost(st.text.length)
        val pre = if (start > 0) "…" else ""
        val post = if (end < st.text.length) "…" else ""
        // Newlines become spaces one for one, so offsets inside the snippet stay valid.
        val snippet = pre + st.text.substring(start, end).replace('\n', ' ') + post
        // Indices de surlignage dans l'extrait (décalés du préfixe "…").
        val ranges = occ.filter { it >= start && it + q.length <= end }
            .map { (it - start + pre.length) until (it - start + pre.length + q.length) }
        SkillHit(st.where, st.title, snippet, ranges, st.target)
    }
}

// ── Composant : zone de recherche + surlignage + navigation ──

@Composable
fun SkillSearchSection(st: SkillStats, model: SkillsModel, compact: Boolean) {
    val query = model.detailSearch
    // Hits are recomputed only when st or the query changes, not on every recomposition.
    val hits = remember(st, query) {
        if (query.trim().length < 2) emptyList() else findInSkill(textsOf(st, model), query)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        // La barre de recherche (style standard "ctrl F").
        Row(
            Modifier.fillMaxWidth().height(40.dp)
                .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RSm))
                .border(1.dp, TeddTokens.lineStrong, RoundedCornerShape(TeddTokens.RSm))
                .padding(horizontal = TeddSpace.S3),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TeddIcon("search", size = 14.dp, tint = TeddTokens.inkMuted)
            BasicTextField(
                value = query, onValueChange = { model.detailSearch = it },
                modifier = Modifier.weight(1f),
                textStyle = TeddType.body.copy(color = TeddTokens.ink),
                singleLine = true, cursorBrush = SolidColor(TeddTokens.ink),
                decorationBox = { inner ->
                    if (query.isEmpty()) Text("Chercher un mot dans cette compétence",
                        color = TeddTokens.inkSubtle, style = TeddType.body)
                    inner()
                },
            )
            if (query.isNotEmpty()) TeddButton("Effacer", { model.detailSearch = "" }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
        }
        if (query.trim().length >= 2) {
            // Only highlighted occurrences are counted, with at least one per hit. Matches outside
            // a snippet's window are not counted.
            val total = hits.sumOf { it.ranges.size.coerceAtLeast(1) }
            Text(
                if (hits.isEmpty()) "Aucune occurrence de « ${query.trim()} »."
                else if (total == 1) "1 occurrence"
                else "$total occurrences dans ${hits.size} endroit${if (hits.size > 1) "s" else ""}",
                color = TeddTokens.inkMuted, style = TeddType.caption,
            )
            // Clicking a card passes its target to model.reveal; the target is null for the
            // skill's intention.
            hits.forEach { hit -> HitRow(hit, compact) { model.reveal(hit.target) } }
        }
    }
}

/**
 * Renders one hit as a clickable card: a header with kind, title and destination hint, then the
 * snippet with its ranges highlighted.
 */
@Composable
private fun HitRow(hit: SkillHit, compact: Boolean, onOpen: () -> Unit) {
    TeddCard(
        modifier = Modifier.fillMaxWidth().teddClickable(onClick = onOpen,
            shape = RoundedCornerShape(TeddTokens.RMd), hover = TeddTokens.limeSoft),
        shape = RoundedCornerShape(TeddTokens.RMd),
        padding = PaddingValues(horizontal = TeddSpace.S4, vertical = TeddSpace.S3),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2), verticalAlignment = Alignment.CenterVertically) {
                Text(hit.where.uppercase(), color = TeddTokens.inkMuted, style = TeddType.overline)
                Text(hit.title, style = TeddType.bodyStrong, color = TeddTokens.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // A null target comes only from the intention segment, which lives at the top of
                // the skill.
                Text(if (hit.target != null) "voir →" else "en haut",
                    style = TeddType.caption, color = TeddTokens.limeStrong)
            }
            val snippet = buildAnnotatedString {
                // i marks how far the snippet has already been appended. With overlapping ranges
                // 0..1 and 1..2 on "aaa", the first range appends 0..1 and sets i to 2. The second
                // then starts at max(2, 1) = 2 and highlights only the character at 2.
                var i = 0
                for (r in hit.ranges) {
                    // Des occurrences peuvent se chevaucher : on reprend le surlignage là où le précédent s'arrête.
                    val from = maxOf(i, r.first)
                    append(hit.snippet.substring(i, from))
                    withStyle(SpanStyle(background = TeddTokens.limeSoft, fontWeight = FontWeight.SemiBold, color = TeddTokens.ink)) {
                        append(hit.snippet.substring(from, r.last + 1))
                    }
                    i = r.last + 1
                }
                // Appends the plain text after the last highlighted range, or the whole snippet
                // when there are no ranges.
                append(hit.snippet.substring(i))
            }
            Text(snippet, style = TeddType.body, color = TeddTokens.inkMuted,
                fontSize = if (compact) 13.sp else 14.sp)
        }
    }
}
