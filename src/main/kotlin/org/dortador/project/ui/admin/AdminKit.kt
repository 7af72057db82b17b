package org.dortador.project.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddSurface

/** Un tableau du back-office : l'en-tête des colonnes, puis une ligne par entrée, une cellule par colonne. */
@Composable
fun AdminTable(columns: List<TableColumn>, rows: List<List<@Composable () -> Unit>>) {
    // Weighted columns get at least 160 dp; below the table's least width it scrolls sideways.
    val least = columns.fold(TeddSpace.s4 * 2) { w, c -> w + (c.width ?: 160.dp) + TeddSpace.s3 }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val narrow = maxWidth < least
        Box(if (narrow) Modifier.horizontalScroll(rememberScrollState()) else Modifier) {
            AdminTableBody(columns, rows, if (narrow) Modifier.width(least) else Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun AdminTableBody(columns: List<TableColumn>, rows: List<List<@Composable () -> Unit>>, modifier: Modifier) {
    Column(modifier.teddSurface(RoundedCornerShape(TeddTokens.rMd))) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = TeddSpace.s4, vertical = TeddSpace.s2),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            columns.forEach { c -> Box(cellModifier(c)) { Text(c.label.uppercase(), style = TeddType.overline, color = TeddTokens.inkMuted) } }
        }
        rows.forEach { cells ->
            Box(Modifier.fillMaxWidth().height(1.dp).background(TeddTokens.line))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = TeddSpace.s4, vertical = TeddSpace.s3),
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A row with fewer cells than columns leaves the last columns empty.
                columns.forEachIndexed { i, c -> Box(cellModifier(c)) { cells.getOrNull(i)?.invoke() } }
            }
        }
    }
}

// A column with a fixed width keeps it; the others share what is left by their weight.
private fun RowScope.cellModifier(c: TableColumn): Modifier =
    c.width?.let { Modifier.width(it) } ?: Modifier.weight(c.weight)

/** Cellule titre : le titre, puis son adresse (ou une phrase en nuance quand il n'y a pas de page). */
@Composable
fun TitleCell(title: String, path: String, nuance: Boolean = false) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = if (nuance) TeddTokens.inkMuted else TeddTokens.ink, style = TeddType.bodyStrong,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(path, color = if (nuance) TeddTokens.inkSubtle else TeddTokens.inkMuted,
            style = TeddType.monoSm.copy(fontSize = 11.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Cellule en chasse fixe, sur une ligne. */
@Composable
fun MonoCell(text: String) {
    Text(text, color = TeddTokens.inkMuted, style = TeddType.monoSm, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** L'état d'une publication : en ligne ou retirée, et « exemple » pour le contenu d'exemple. */
@Composable
fun StateBadge(p: ServerPublication) {
    Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
        if (p.online) TeddTag("En ligne", tone = TeddTagTone.Success, dot = true)
        else TeddTag("Hors ligne", tone = TeddTagTone.Neutral, dot = true)
        if (p.example) TeddTag("exemple", tone = TeddTagTone.Outline)
    }
}

/** Le nom d'une langue du site, en minuscules : « français », « anglais ». */
fun langName(lang: String): String = when (lang) {
    "fr" -> "français"
    "en" -> "anglais"
    else -> lang
}

/** Le genre d'une publication, en clair. */
fun kindLabel(kind: String): String = when (kind) {
    "page" -> "page libre"
    "note" -> "article"
    "portfolio_piece" -> "projet"
    else -> kind
}

/** Petit bouton de ligne (monter, descendre, retirer). */
@Composable
fun AdminMiniButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    TeddButton(label, onClick, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, enabled = enabled)
}

/**
 * En-tête de la rubrique ouverte : son nom, son nombre d'éléments en ligne, sa phrase, le lien vers
 * la rubrique sur le site public et ses actions.
 */
@Composable
fun RubricHeader(model: AdminModel, compact: Boolean, actions: @Composable RowScope.() -> Unit = {}) {
    val r = model.rubric
    val uriHandler = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.CenterVertically) {
                Text(r.label, color = TeddTokens.ink, style = if (compact) TeddType.title2 else TeddType.title1)
                model.countOf(r)?.let { TeddTag(it.toString()) }
            }
            if (!compact) actions()
        }
        Text(r.blurb, color = TeddTokens.inkMuted, style = TeddType.caption)
        if (compact) Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) { actions() }
        r.sitePath?.let { path ->
            // Errors from opening the browser are swallowed: the link simply does nothing.
            Text(
                model.siteUrl + path,
                color = TeddTokens.link, style = TeddType.monoSm,
                modifier = Modifier.clickable { runCatching { uriHandler.openUri(model.siteUrl + path) } },
            )
        }
    }
}

/** Les rubriques en puces défilantes, pour les écrans étroits. */
@Composable
fun RubricChips(model: AdminModel) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
        SiteRubric.entries.forEach { r ->
            TeddButton(
                r.label, { model.openRubric(r) },
                kind = if (r == model.rubric) TeddButtonKind.Primary else TeddButtonKind.Ghost,
                size = TeddButtonSize.Sm, icon = r.icon,
            )
        }
    }
}

/** La colonne des rubriques : celles du site, puis celles de l'administration. */
@Composable
fun AdminSidebar(model: AdminModel) {
    Column(
        Modifier.width(220.dp).fillMaxHeight().background(TeddTokens.surface)
            .verticalScroll(rememberScrollState()).padding(vertical = TeddSpace.s4),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for ((title, system) in listOf("LE SITE" to false, "ADMINISTRATION" to true)) {
            Text(title, color = TeddTokens.inkMuted, style = TeddType.overline,
                modifier = Modifier.padding(horizontal = TeddSpace.s4, vertical = TeddSpace.s2))
            SiteRubric.entries.filter { it.system == system }.forEach { r ->
                val selected = r == model.rubric
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = TeddSpace.s2)
                        .background(if (selected) TeddTokens.surfaceSunken else TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
                        .clickable { model.openRubric(r) }
                        .padding(horizontal = TeddSpace.s3, vertical = TeddSpace.s2),
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TeddIcon(r.icon, size = 16.dp, color = if (selected) TeddTokens.ink else TeddTokens.inkMuted)
                    Text(r.label, color = TeddTokens.ink, style = if (selected) TeddType.bodyStrong else TeddType.body,
                        modifier = Modifier.weight(1f))
                    model.countOf(r)?.let { Text(it.toString(), color = TeddTokens.inkMuted, style = TeddType.monoSm) }
                }
            }
        }
    }
}

/** Filtre (tous, brouillons, en ligne) et recherche d'une rubrique, avec le compte de chaque filtre. */
@Composable
fun FilterBar(model: AdminModel, all: List<ServerPublication>, compact: Boolean) {
    val bar = @Composable {
        RubricFilter.entries.forEach { f ->
            val n = when (f) {
                RubricFilter.All -> all.size
                RubricFilter.Drafts -> all.count { !it.online }
                RubricFilter.Online -> all.count { it.online }
            }
            TeddButton(
                "${f.label} · $n", { model.filter = f },
                kind = if (f == model.filter) TeddButtonKind.Primary else TeddButtonKind.Ghost,
                size = TeddButtonSize.Sm,
            )
        }
    }
    if (compact) Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1)) { bar() }
        TeddField("Rechercher", model.search, { model.search = it }, Modifier.fillMaxWidth(), placeholder = "Titre ou adresse")
    } else Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1), verticalAlignment = Alignment.Bottom) {
        bar()
        Box(Modifier.weight(1f))
        TeddField("Rechercher", model.search, { model.search = it }, Modifier.width(260.dp), placeholder = "Titre ou adresse")
    }
}

/** Rappel du parcours d'un article, sous la liste du blog. */
@Composable
fun FlowBanner() {
    Text(
        "Un article s'écrit en privé dans Notes. Quand il est prêt : « Depuis une note », puis « Traduire » pour l'autre langue.",
        color = TeddTokens.inkMuted, style = TeddType.caption,
    )
}
