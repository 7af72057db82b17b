package org.dortador.project.ui.relations

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.dortador.project.relations.Circle
import org.dortador.project.relations.PersonView
import org.dortador.project.ui.TeddFonts
import org.dortador.project.ui.TeddInk3
import org.dortador.project.ui.TeddInk4
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.wall.WallSearchField

// People section of the dashboard: circle and sort pills, search field and grid of people.
@Composable
fun RelationsPeople(ctx: RelCtx) {
    val board = ctx.board
    val circleState = remember { mutableStateOf<Circle?>(null) }
    val sortState = remember { mutableStateOf(PeopleSort.Note) }
    val queryState = remember { mutableStateOf("") }
    val present = remember(board) {
        // Only circles that at least one person belongs to, kept in Circle.entries order;
        // recomputed only when the board changes.
        Circle.entries.filter { c -> board.views.any { Circle.of(it.data.circle) == c } }
    }
    // Keyed on every input, so filtering and sorting rerun whenever the circle, sort, query or
    // board changes.
    val shown = remember(board, circleState.value, sortState.value, queryState.value) {
        // A blank or spaces-only query matches everyone; otherwise a case-insensitive substring of
        // the name or role.
        val q = queryState.value.trim().lowercase()
        val byCircle = board.views.filter { circleState.value == null || Circle.of(it.data.circle) == circleState.value }
        val byQuery = byCircle.filter {
            q.isEmpty() || it.data.name.lowercase().contains(q) || it.data.role.lowercase().contains(q)
        }
        when (sortState.value) {
            PeopleSort.Note -> byQuery.sortedByDescending { it.score.note }
            PeopleSort.Name -> byQuery.sortedBy { it.data.name.lowercase() }
            PeopleSort.Silence -> byQuery.sortedByDescending { it.score.silenceDays }
            // Equal importance falls back to the highest note first.
            PeopleSort.Importance -> byQuery.sortedWith(compareByDescending<PersonView> { it.data.importance }.thenByDescending { it.score.note })
        }
    }
    val circle = circleState.value
    val query = queryState.value
    val sort = sortState.value
    val pad = if (ctx.compact) TeddSpace.S4 else TeddSpace.S8

    // The remember calls above run before this return, so the chosen circle, sort and query
    // survive while the list is empty.
    if (board.views.isEmpty()) {
        EmptyRelations(ctx)
        return
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // barre : circles + sort  ·  search
        Row(Modifier.fillMaxWidth().padding(horizontal = pad, vertical = TeddSpace.S2), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2), verticalAlignment = Alignment.Top) {
                RelPill("Tous", circle == null) { circleState.value = null }
                // Tapping the selected circle clears the filter, like "Tous".
                for (c in present) RelPill(c.label, circle == c) { circleState.value = if (circleState.value == c) null else c }
                Box(Modifier.width(TeddSpace.S2))
                // Cycles through PeopleSort in declaration order and wraps; with four entries,
                // ordinal 3 goes back to 0.
                RelPill("Tri : ${sort.label}", icon = "sort") { sortState.value = PeopleSort.entries[(sortState.value.ordinal + 1) % PeopleSort.entries.size] }
            }
            if (!ctx.compact) WallSearchField(query, { queryState.value = it }, Modifier.width(240.dp), placeholder = "Rechercher une personne")
        }
        if (ctx.compact) {
            WallSearchField(query, { queryState.value = it }, Modifier.fillMaxWidth().padding(horizontal = pad).padding(bottom = TeddSpace.S2), placeholder = "Rechercher une personne")
        }

        // Compact gives one column; otherwise as many columns of at least 290dp as fit.
        val cols = if (ctx.compact) GridCells.Fixed(1) else GridCells.Adaptive(290.dp)
        LazyVerticalGrid(
            columns = cols,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = pad, end = pad, top = TeddSpace.S2, bottom = TeddSpace.S12),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3),
        ) {
            // Singular for 0 and 1, plural from 2.
            item { Text("${shown.size} lien${if (shown.size > 1) "s" else ""} sur ${ctx.board.activeCount}", style = TeddType.SmallMeta.copy(fontFamily = TeddFonts.Mono, fontWeight = FontWeight.SemiBold), color = Color.TeddInk3) }
            if (shown.isEmpty()) {
                item { Text("Aucune personne ne correspond.", color = Color.TeddInk4, modifier = Modifier.padding(vertical = TeddSpace.S8)) }
            } else {
                // Keys must be unique per id; the grid throws on a duplicate key, and stable keys
                // keep each card's state when the order changes.
                items(shown, key = { it.data.id.value }) { PersonCard(it, ctx) }
            }
        }
    }
}
