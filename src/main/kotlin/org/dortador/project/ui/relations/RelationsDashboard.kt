/*
 * Renders the relations screens in Compose: a scrolling dashboard (RelationsDashboard) and a
 * filterable people grid (RelationsPeople). Both read ctx.board and show EmptyRelations instead
 * when it has no views. The dashboard draws a row of StatTile figures, then a fixed sequence of
 * Block cards. Each block hands one list of the board to a ...BlockContent function, which turns
 * it into PersonRow entries. The people grid keeps circle, sort and query in remembered state and
 * derives the visible list from them. Rows and cards call ctx.openPerson, and pills call ctx.show
 * with a RelSheetTarget.
 */
package org.dortador.project.ui.relations

import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import org.dortador.project.ui.TeddCard

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.relations.ActionType
import org.dortador.project.relations.Circle
import org.dortador.project.relations.PersonView
import org.dortador.project.relations.RelationBoard
import org.dortador.project.relations.RelationDates
import org.dortador.project.relations.RelationScore
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddClickable
import org.dortador.project.ui.wall.WallSearchField

/**
 * A titled card: overline heading (icon + upper-cased title), then either the empty text or the
 * content rows.
 */
@Composable
private fun Block(
    title: String,
    icon: String,
    emptyText: String,
    empty: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card always draws the heading row, then either emptyText or the content column, never
    // both.
    TeddCard {
        Row(
            modifier = Modifier.padding(bottom = TeddSpace.s3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            TeddIcon(icon, size = 14.dp, color = TeddTokens.inkMuted)
            Text(title.uppercase(), style = TeddType.overline, color = TeddTokens.inkMuted)
        }
        // When empty is true the content lambda is not invoked at all, so callers need not guard
        // their own loops against an empty list.
        if (empty) {
            Text(emptyText, style = TeddType.body, color = TeddTokens.inkSubtle)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2), content = content)
        }
    }
}



// A single person row: avatar, name with optional stars, subtitle and a trailing slot.
@Composable
private fun PersonRow(ctx: RelCtx, view: PersonView, sub: String, stars: Boolean = false, trailing: @Composable () -> Unit) {
    // The click lambda is remembered with ctx and view as keys, so the same instance is reused
    // across recompositions until either key changes; a tap anywhere on the row opens view.id.
    val open = remember(ctx, view) { { ctx.openPerson(view.id) } }
    Row(Modifier.fillMaxWidth().teddClickable(open).padding(vertical = 6.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        Avatar(view.data, 34.dp)
        // weight(1f) gives this column whatever width the avatar and trailing slot leave, so a
        // long name or subtitle is ellipsised instead of pushing the trailing content out.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                // The name also takes the remaining width of its inner row, so the stars stay
                // visible at the end when the name is truncated.
                Text(view.data.name, style = TeddType.label.copy(fontSize = 14.sp), color = TeddTokens.ink, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (stars) Stars(view.data.importance, 11.dp)
            }
            Text(sub, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // trailing is drawn last, at the row's end; callers pass a pill, a trend, a meter or an
        // empty lambda.
        trailing()
    }
}

// Placeholder shown when there are no relations yet, with a button to add a person.
@Composable
private fun EmptyRelations(ctx: RelCtx) {
    Box(Modifier.fillMaxSize().padding(TeddSpace.S8), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3), horizontalAlignment = Alignment.CenterHorizontally) {
            TeddIcon("users", size = 30.dp, tint = TeddTokens.inkSubtle)
            Text("Personne pour l'instant", color = TeddTokens.ink, style = TeddType.title2)
            Text("Ajoute les personnes qui comptent. Chaque appel, chaque service, chaque moment passé ensemble fera monter la note de la relation ; le silence la fera baisser.",
                color = TeddTokens.inkMuted, style = TeddType.body, textAlign = TextAlign.Center,
                modifier = Modifier.width(420.dp))
            // The person sheet is opened with null rather than an id, since no person is chosen
            // from this screen.
            RelPill("Ajouter une personne", primary = true, trailingIcon = "plus", onClick = { ctx.show(RelSheetTarget.Person(null)) })
        }
    }
}

@Composable
private fun RowScope.relationsCountTile(board: RelationBoard) {
    // Plural only above one: 0 and 1 give "relation", 2 gives "relations".
    StatTile(board.views.size.toString(), if (board.views.size > 1) "relations" else "relation")
}

@Composable
private fun RowScope.totalTile(board: RelationBoard) {
    StatTile(RelationScore.format(board.total), "note totale")
}

@Composable
private fun RowScope.trendTile(board: RelationBoard) {
    // The value joins trendArrow and RelationScore.signed of the same board.trend with a space,
    // and trendColor of that trend sets the text colour.
    StatTile(
        trendArrow(board.trend) + " " + RelationScore.signed(board.trend),
        "sur 30 jours",
        trendColor(board.trend),
    )
}

/**
 * toInt truncates toward zero, so a knowledge of 0.678 shows "67 %" and 0.999 shows "99 %"; only
 * exactly 1.0 reaches "100 %".
 */
@Composable
private fun RowScope.knowledgeTile(board: RelationBoard) {
    // Share of what should be known, shown as a whole percentage
    StatTile((board.knowledge * 100).toInt().toString() + " %", "de ce qu'il faut savoir")
}

@Composable
private fun contactBlock(board: RelationBoard, ctx: RelCtx) {
    // Every block function follows this shape: title, icon name, empty text, and the emptiness of
    // the one board list that its content function iterates.
    Block(
        "\u00c0 recontacter",
        "phone",
        "Tout le monde est dans son rythme.",
        board.toContact.isEmpty(),
    ) {
        contactBlockContent(board, ctx)
    }
}

@Composable
private fun birthdaysBlock(board: RelationBoard, ctx: RelCtx) {
    Block(
        "Anniversaires \u00b7 30 jours",
        "star",
        "Aucun anniversaire dans les 30 jours.",
        board.birthdays.isEmpty(),
    ) {
        birthdaysBlockContent(board, ctx)
    }
}

@Composable
private fun risingBlock(board: RelationBoard, ctx: RelCtx) {
    Block(
        "Montent",
        "trend",
        "Aucune relation n'a progress\u00e9 ce mois-ci.",
        board.rising.isEmpty(),
    ) {
        risingBlockContent(board, ctx)
    }
}

@Composable
private fun coolingBlock(board: RelationBoard, ctx: RelCtx) {
    Block(
        "Refroidissent",
        "arrow-down",
        "Aucune relation ne refroidit.",
        board.cooling.isEmpty(),
    ) {
        coolingBlockContent(board, ctx)
    }
}

@Composable
private fun neglectedBlock(board: RelationBoard, ctx: RelCtx) {
    Block(
        "Importantes mais n\u00e9glig\u00e9es",
        "alert",
        "Celles qui comptent le plus sont entretenues.",
        board.neglected.isEmpty(),
    ) {
        neglectedBlockContent(board, ctx)
    }
}

@Composable
private fun circlesBlock(board: RelationBoard) {
    // Here empty is always false and emptyText is blank, so the heading always shows; when
    // board.circles is empty, circlesBlockContent draws nothing under it.
    Block("Par cercle", "users", "", false) {
        circlesBlockContent(board)
    }
}

@Composable
private fun toKnowBlock(board: RelationBoard, ctx: RelCtx) {
    Block(
        "\u00c0 mieux conna\u00eetre",
        "eye",
        "Tu connais bien celles qui comptent.",
        board.toKnow.isEmpty(),
    ) {
        toKnowBlockContent(board, ctx)
    }
}

@Composable
private fun faultsBlock(board: RelationBoard, ctx: RelCtx) {
    Block(
        "Fautes \u00e0 r\u00e9parer",
        "refresh",
        "Rien \u00e0 r\u00e9parer.",
        board.faults.isEmpty(),
    ) {
        faultsBlockContent(board, ctx)
    }
}

@Composable
private fun ColumnScope.statTileContent(value: String, color: Color, label: String) {
    // The value is limited to one line without an ellipsis, while the label gets one, so a long
    // label is cut but the figure is not.
    Text(value, style = TeddType.title1.copy(fontSize = 26.sp), color = color, maxLines = 1)
    Text(label, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// People section of the dashboard: circle and sort pills, search field and grid of people.
@Composable
fun RelationsPeople(ctx: RelCtx) {
    val board = ctx.board
    // These three states are remembered without keys, so filter, sort and query survive
    // recomposition and board updates, and reset only when RelationsPeople leaves the composition.
    val circleState = remember { mutableStateOf<Circle?>(null) }
    val sortState = remember { mutableStateOf(PeopleSort.Note) }
    val queryState = remember { mutableStateOf("") }
    // Circles that at least one view maps to through Circle.of, in Circle.entries order; circles
    // with nobody in them get no pill. Recomputed only when the board changes.
    val present = remember(board) {
        Circle.entries.filter { c -> board.views.any { Circle.of(it.data.circle) == c } }
    }
    // Keyed on the board and all three state values, so any change to filter, sort or query
    // recomputes the filtered and sorted list.
    val shown = remember(board, circleState.value, sortState.value, queryState.value) {
        // Query, name and role are all lowercased, which makes the match a case-insensitive
        // substring test. For example, "  Ma " becomes "ma" and matches the name "Marie" or the
        // role "Maman". A blank query keeps every view.
        val q = queryState.value.trim().lowercase()
        // A null circle means no circle filter; otherwise a view must map through Circle.of to the
        // selected circle.
        val byCircle = board.views.filter { circleState.value == null || Circle.of(it.data.circle) == circleState.value }
        val byQuery = byCircle.filter {
            q.isEmpty() || it.data.name.lowercase().contains(q) || it.data.role.lowercase().contains(q)
        }
        when (sortState.value) {
            // The Kotlin sorts are stable, so people with equal keys keep their order from
            // board.views.
            PeopleSort.Note -> byQuery.sortedByDescending { it.score.note }
            PeopleSort.Name -> byQuery.sortedBy { it.data.name.lowercase() }
            PeopleSort.Silence -> byQuery.sortedByDescending { it.score.silenceDays }
            // Importance descending, then note descending among people of equal importance.
            PeopleSort.Importance -> byQuery.sortedWith(compareByDescending<PersonView> { it.data.importance }.thenByDescending { it.score.note })
        }
    }
    // Plain snapshots for the UI below; the pill and search lambdas write back through the state
    // objects instead.
    val circle = circleState.value
    val query = queryState.value
    val sort = sortState.value
    val pad = if (ctx.compact) TeddSpace.S4 else TeddSpace.S8

    // Every remember call above runs before this early return, so they are made on each
    // composition whether or not the board is empty.
    if (board.views.isEmpty()) {
        EmptyRelations(ctx)
        return
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // barre : circles + sort  ·  search
        Row(Modifier.fillMaxWidth().padding(horizontal = pad, vertical = TeddSpace.S2), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2), verticalAlignment = Alignment.Top) {
                RelPill("Tous", circle == null) { circleState.value = null }
                // Tapping the selected circle again clears the filter back to "Tous"; tapping
                // another circle selects it.
                for (c in present) RelPill(c.label, circle == c) { circleState.value = if (circleState.value == c) null else c }
                Box(Modifier.width(TeddSpace.S2))
                // Cycles through PeopleSort.entries by ordinal and wraps with the modulo: with
                // four entries, ordinal 3 goes back to 0.
                RelPill("Tri : ${sort.label}", icon = "sort") { sortState.value = PeopleSort.entries[(sortState.value.ordinal + 1) % PeopleSort.entries.size] }
            }
            // Wide layout puts a 240dp search field at the end of the bar; compact layout skips it
            // here and shows it full width below.
            if (!ctx.compact) WallSearchField(query, { queryState.value = it }, Modifier.width(240.dp), placeholder = "Rechercher une personne")
        }
        if (ctx.compact) {
            WallSearchField(query, { queryState.value = it }, Modifier.fillMaxWidth().padding(horizontal = pad).padding(bottom = TeddSpace.S2), placeholder = "Rechercher une personne")
        }

        // Compact uses a single column; otherwise the grid fits as many columns of at least 290dp
        // as the width allows.
        val cols = if (ctx.compact) GridCells.Fixed(1) else GridCells.Adaptive(290.dp)
        LazyVerticalGrid(
            columns = cols,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = pad, end = pad, top = TeddSpace.S2, bottom = TeddSpace.S12),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3),
        ) {
            // Singular for 0 and 1, plural from 2. The count spans the whole row, above the cards.
            item(span = { GridItemSpan(maxLineSpan) }) { Text("${shown.size} personne${if (shown.size > 1) "s" else ""} sur ${ctx.board.views.size}", style = TeddType.monoSm, color = TeddTokens.inkMuted) }
            // With no match, the count line still shows "0 personne sur N" above this message.
            if (shown.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { Text("Aucune personne ne correspond.", color = TeddTokens.inkSubtle, modifier = Modifier.padding(vertical = TeddSpace.S8)) }
            } else {
                // Keying items by id keeps each card's composition state tied to its person when
                // filter or sort reorders the list.
                items(shown, key = { it.id }) { PersonCard(ctx, it) }
            }
        }
    }
}

// Dashboard sections: neglected people, circle bars, knowledge and open faults.

@Composable
private fun ColumnScope.neglectedRows(board: RelationBoard, ctx: RelCtx) {
    // Neglected people show their importance stars, and their trend sits at the row's end.
    board.neglected.forEach { v ->
        PersonRow(
            ctx, v,
            sub = "note ${RelationScore.format(v.score.note)} · ${v.score.tier.label}",
            stars = true,
            trailing = { TrendText(v.score.trend) },
        )
    }
}

// ── cercles – comparaison lisible ────────────────────────────────

@Composable
private fun ColumnScope.circleBars(board: RelationBoard) {
    // top is the largest circle average, floored at 1.0. Averages 40 and 20 give bars of 1.0 and
    // 0.5, while all averages at 0.5 give 0.5, not full bars. maxOf throws on an empty list, which
    // circlesBlockContent prevents by calling this only when circles exist.
    val top = board.circles.maxOf { it.average }.coerceAtLeast(1.0)
    board.circles.forEach { c ->
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3), verticalAlignment = Alignment.CenterVertically) {
            Text(
                c.circle.label, color = TeddTokens.ink, style = TeddType.label,
                maxLines = 1,
                modifier = Modifier.width(72.dp),
            )
            // The bar fraction is this circle's average over top, so the largest average fills the
            // meter when it is at least 1.
            Meter((c.average / top).toFloat(), c.circle.color, Modifier.weight(1f))
            // chiffre + effectif
            Text(
                "${RelationScore.format(c.average)} · ${c.count}",
                color = TeddTokens.inkMuted, style = TeddType.monoSm,
                textAlign = TextAlign.End, modifier = Modifier.width(64.dp),
            )
        }
    }
}

// ── à apprendre ──────────────────────────────────────────────────

@Composable
private fun ColumnScope.knowledgeRows(board: RelationBoard, ctx: RelCtx) {
    // The subtitle shows known over total questions, and the trailing meter draws knowledge.ratio
    // in a fixed 56dp width.
    board.toKnow.forEach { v ->
        PersonRow(
            ctx, v,
            sub = "${v.knowledge.known} sur ${v.knowledge.total} questions",
            trailing = { Meter(v.knowledge.ratio, TeddTokens.modGoals, Modifier.width(56.dp)) },
        )
    }
}

// ── fautes non réparées – libellé d’action, jamais « faute » seule ─

@Composable
private fun ColumnScope.faultRows(board: RelationBoard, ctx: RelCtx) {
    board.faults.forEach { f ->
        val type = ActionType.of(f.entry.action.data.type)
        // The repair pill opens the action sheet for this person, with repairs set to the id of
        // the action being repaired.
        PersonRow(
            ctx, f.view,
            sub = "${type.label} · ${TeddDates.formatRelative(f.entry.action.data.day, ctx.today)}",
            trailing = {
                RelPill("Réparer") { ctx.show(RelSheetTarget.Action(f.view.id, repairs = f.entry.action.id)) }
            },
        )
    }
}

@Composable
private fun ColumnScope.personCardContent(
    v: PersonView,
    circle: Circle,
) {
    // ── Identité ──────────────────────────────────────────────────────────
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        // The avatar, the name column and the stars share one row; weight(1f) lets the name column
        // take the middle.
        Avatar(v.data, size = 44.dp)
        Column(Modifier.weight(1f)) {
            Text(
                v.data.name,
                style = TeddType.bodyStrong,
                color = TeddTokens.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(
                    Modifier
                        .size(7.dp)
                        .background(circle.color, CircleShape),
                )
                // Blank parts are dropped before joining, so an empty role shows just the circle
                // label, with no trailing " · ".
                Text(
                    listOf(circle.label, v.data.role).filter { it.isNotBlank() }.joinToString(" · "),
                    style = TeddType.caption,
                    color = TeddTokens.inkMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Stars(v.data.importance, 11.dp)
    }

    // ── Note relationnelle ────────────────────────────────────────────────
    Row(
        modifier = Modifier.padding(top = TeddSpace.s3),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
    ) {
        Text(
            RelationScore.format(v.score.note),
            style = TeddType.title1.copy(fontSize = 26.sp),
            color = TeddTokens.ink,
        )
        // Bottom padding lines the smaller trend text up with the large note in this
        // bottom-aligned row.
        TrendText(v.score.trend, modifier = Modifier.padding(bottom = 4.dp))
        // This empty weighted box pushes the tier label to the row's end.
        Box(Modifier.weight(1f))
        Text(
            v.score.tier.label.uppercase(),
            style = TeddType.overline,
            color = TeddTokens.inkMuted,
            modifier = Modifier.padding(bottom = 5.dp),
        )
    }
    // The meter shows tierProgress in the circle's colour, across the full card width.
    Meter(
        v.score.tierProgress,
        color = circle.color,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
    )
    // Shown only when the tier has a next one, as its label and minimum note, e.g. "<label> à
    // <min>".
    v.score.tier.next?.let {
        Text(
            "${it.label} à ${it.min}",
            style = TeddType.caption,
            color = TeddTokens.inkSubtle,
            modifier = Modifier.padding(top = 4.dp),
        )
    }

    // ── Pied : dernier contact · anniversaire · savoir ────────────────────
    Row(
        modifier = Modifier.padding(top = TeddSpace.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        // A null lastContact always gives "Jamais contactée", whatever silenceDays holds.
        val contactLabel =
            if (v.score.lastContact == null) "Jamais contactée"
            else "Contact : ${RelationDates.ago(v.score.silenceDays)}"
        // An overdue contact turns the caption to the danger colour with weight 560; otherwise it
        // stays muted and normal.
        Text(
            contactLabel,
            style = TeddType.caption.copy(fontWeight = if (v.score.overdue) FontWeight(560) else FontWeight.Normal),
            color = if (v.score.overdue) TeddTokens.danger else TeddTokens.inkMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The birthday appears only when formatBirthday returns a non-null string.
        RelationDates.formatBirthday(v.data.birthday)?.let {
            Text(it, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1)
        }
        Text(
            "${v.knowledge.known}/${v.knowledge.total}",
            style = TeddType.monoSm,
            color = TeddTokens.inkMuted,
        )
    }
}

/** Dashboard: the four figures, then the blocks of people to look after. */
@Composable
fun RelationsDashboard(ctx: RelCtx) {
    val board = ctx.board
    // The compact layout uses narrower side padding.
    val pad = if (ctx.compact) TeddSpace.s4 else TeddSpace.s8
    if (board.views.isEmpty()) {
        EmptyRelations(ctx)
        return
    }
    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // staying fixed at the edges.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = pad, top = TeddSpace.s2, end = pad, bottom = TeddSpace.s12),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
    ) {
        // Compact mode shows only the count and total tiles; each tile takes weight 1, so
        // whichever tiles are shown share the width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            relationsCountTile(board)
            totalTile(board)
            if (!ctx.compact) {
                trendTile(board)
                knowledgeTile(board)
            }
        }
        // Blocks render in this fixed order, top to bottom, each with its own empty text when its
        // list is empty.
        contactBlock(board, ctx)
        birthdaysBlock(board, ctx)
        faultsBlock(board, ctx)
        risingBlock(board, ctx)
        coolingBlock(board, ctx)
        neglectedBlock(board, ctx)
        circlesBlock(board)
        toKnowBlock(board, ctx)
    }
}

/** One figure of the dashboard. */
@Composable
private fun RowScope.StatTile(value: String, label: String, color: Color = TeddTokens.ink) {
    // weight(1f) makes the tiles in the caller's Row split its width evenly.
    TeddCard(Modifier.weight(1f), padding = PaddingValues(TeddSpace.s4)) {
        statTileContent(value, color, label)
    }
}

@Composable
private fun ColumnScope.contactBlockContent(board: RelationBoard, ctx: RelCtx) {
    // Each overdue person gets a "Noter" pill that opens the action sheet for them without a
    // repairs id.
    board.toContact.forEach { v ->
        PersonRow(ctx, v, sub = "Silence : ${RelationDates.ago(v.score.silenceDays)} · rythme ${RelationDates.rhythmLabel(v.data.rhythmDays)}") {
            RelPill("Noter", icon = "plus") { ctx.show(RelSheetTarget.Action(v.id)) }
        }
    }
}

@Composable
private fun ColumnScope.birthdaysBlockContent(board: RelationBoard, ctx: RelCtx) {
    board.birthdays.forEach { v ->
        val days = v.birthdayIn ?: 0
        // A null birthday format becomes an empty string, so the subtitle then starts with " · ".
        PersonRow(ctx, v, sub = (RelationDates.formatBirthday(v.data.birthday) ?: "") + " · " + org.dortador.project.db.Leitner.label(days)) {}
    }
}

@Composable
private fun ColumnScope.risingBlockContent(board: RelationBoard, ctx: RelCtx) {
    // The rising and cooling blocks share this row shape and differ only in the board list they
    // read.
    board.rising.forEach { v -> PersonRow(ctx, v, sub = "note ${RelationScore.format(v.score.note)}") { TrendText(v.score.trend) } }
}

@Composable
private fun ColumnScope.coolingBlockContent(board: RelationBoard, ctx: RelCtx) {
    board.cooling.forEach { v -> PersonRow(ctx, v, sub = "note ${RelationScore.format(v.score.note)}") { TrendText(v.score.trend) } }
}

@Composable
private fun ColumnScope.neglectedBlockContent(board: RelationBoard, ctx: RelCtx) = neglectedRows(board, ctx)

@Composable
private fun ColumnScope.circlesBlockContent(board: RelationBoard) {
    // The guard keeps circleBars, and its maxOf, away from an empty circles list.
    if (board.circles.isNotEmpty()) circleBars(board)
}

@Composable
private fun ColumnScope.toKnowBlockContent(board: RelationBoard, ctx: RelCtx) = knowledgeRows(board, ctx)

@Composable
private fun ColumnScope.faultsBlockContent(board: RelationBoard, ctx: RelCtx) = faultRows(board, ctx)

/** A person of the people grid; opens the person's page. */
@Composable
private fun PersonCard(ctx: RelCtx, v: PersonView) {
    // The circle is resolved once per card and passed down, so the dot, the label and the meter
    // all use the same circle.
    val circle = Circle.of(v.data.circle)
    TeddCard(
        Modifier.fillMaxWidth().teddClickable(remember(ctx, v) { { ctx.openPerson(v.id) } }),
        padding = PaddingValues(TeddSpace.s4),
    ) {
        personCardContent(v, circle)
    }
}
