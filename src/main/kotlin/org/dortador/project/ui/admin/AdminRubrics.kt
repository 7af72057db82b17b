/*
 * Renders the admin panels for the site's publications: role pages with one version per site
 * language, notes and portfolio pieces grouped by translation, free pages, media and the examples
 * card. Each panel reads model.publications and then shows either stacked cards (compact) or an
 * AdminTable whose rows are lists of composable lambdas, one per column. User actions go back to
 * AdminModel: open an editor or preview, feature or reorder, translate, create drafts, republish,
 * and set confirmUnpublish or confirmRemoveExamples. Many of these buttons are disabled while
 * model.busy is true. SITE_LANGS sets the order of the language rows in RoleTable and of the cells
 * in LangPair.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddCardTone
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu

/**
 * Order matters: French comes before English in every LangPair and in every RoleTable row list.
 * Adding a code here adds a cell or row in those places. The paired table's Français/Anglais
 * columns are hard-coded and do not read this list.
 */
private val SITE_LANGS = listOf("fr", "en")

/**
 * Builds the public path from the kind, the language and the slug. For example, a note with lang
 * "en" and slug "hello" gives "/en/blog/hello". A portfolio_piece goes under "/portfolio/". Every
 * other kind, pages included, falls back to "/{lang}/{slug}".
 */
fun sitePath(p: ServerPublication): String = when (p.source_kind) {
    "note" -> "/${p.lang}/blog/${p.slug}"
    "portfolio_piece" -> "/${p.lang}/portfolio/${p.slug}"
    else -> "/${p.lang}/${p.slug}"
}

/**
 * Muted caption style shared by every explanatory hint in these panels.
 */
@Composable
private fun RubricHint(text: String) {
    Text(
        text,
        color = TeddTokens.inkMuted,
        style = TeddType.caption,
    )
}

/** Stacked when compact, side by side otherwise — one cell per site language. */
@Composable
private fun LangPair(compact: Boolean, cell: @Composable (lang: String, mod: Modifier) -> Unit) {
    if (compact) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            // When stacked, each language cell takes the full width.
            SITE_LANGS.forEach { cell(it, Modifier.fillMaxWidth()) }
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) splits the row width equally between the languages. It only takes effect
            // if the cell applies the modifier to its outermost composable, which is a direct
            // child of this Row.
            SITE_LANGS.forEach { cell(it, Modifier.weight(1f)) }
        }
    }
}

// Lays out the action buttons and the overflow menu for one publication row.

@Composable
private fun RowActions(
    model: AdminModel,
    p: ServerPublication,
    editable: Boolean,
    onEdit: () -> Unit,
    extra: List<MenuAction> = emptyList()
) {
    Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S1), verticalAlignment = Alignment.CenterVertically) {
        // An editable row shows "Modifier" as its visible button; a read-only row shows the
        // preview instead. Because of this, preview is added to the menu only in the editable
        // case.
        if (editable) TeddButton("Modifier", onEdit, icon = "edit", size = TeddButtonSize.Sm, enabled = !model.busy)
        else TeddButton("Aperçu", { model.openPreview(p) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "eye")
        // The menu is rebuilt on each recomposition from the publication's current flags, so the
        // entries swap as soon as featured or online changes.
        val more = buildList {
            if (editable) add(MenuAction("Aperçu", "eye", { model.openPreview(p) }))
            // Only non-page publications can be put on the home page.
            if (!p.isPage) {
                if (p.featured) add(MenuAction("Retirer de l'accueil", "star", { model.setFeatured(p, false) }))
                else add(MenuAction("Mettre sur l'accueil", "star", { model.setFeatured(p, true) }))
            }
            // Unpublishing never acts right away: it stores the publication in
            // model.confirmUnpublish. Republishing calls the model directly.
            if (p.online) add(MenuAction("Retirer du site", "x", { model.confirmUnpublish = p }))
            else add(MenuAction("Remettre en ligne", "globe", { model.republish(p) }))
            // Entries passed in by the caller always come after the built-in ones.
            addAll(extra)
        }
        if (more.isNotEmpty()) ProjectMoreMenu(more)
    }
}

/** One role's pages: a language pair when compact, otherwise the role table; the home role also gets the featured lists. */
@Composable
fun RolePanel(
    model: AdminModel,
    role: String,
    compact: Boolean,
) {
    // orEmpty() lets the panel render with no rows while the publications are still null.
    val allPages = model.publications.orEmpty()
    // Keeps only pages with this exact role. If several pages share a language, only the first is
    // used below.
    val pages = allPages.filter { it.isPage && it.role == role }

    if (compact) {
        LangPair(compact = true) { lang, modifier ->
            Column(
                modifier,
                verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            ) {
                // For each language, the slot receives that language's page and, as a link source
                // for a new draft, the first page written in any other language.
                RoleSlot(model, role, lang, pages.firstOrNull { it.lang == lang }, pages.firstOrNull { it.lang != lang }, Modifier.fillMaxWidth())
            }
        }
        // Only the home role gets the featured lists, in both layouts.
        if (role == "home") {
            FeaturedLists(model)
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s5),
        ) {
            // The wide layout shows the table first, then the featured lists for home.
            RoleTable(model, role, pages)
            if (role == "home") {
                FeaturedLists(model)
            }
        }
    }
}

/**
 * For each kind, portfolio pieces first and then notes, shows the model's featured list in its
 * stored order. Each item has controls to move it up, move it down or remove it from the home
 * page.
 */
@Composable
private fun FeaturedLists(model: AdminModel) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S4)) {
        for ((kind, title) in listOf("portfolio_piece" to "PROJETS SUR L'ACCUEIL", "note" to "ARTICLES SUR L'ACCUEIL")) {
            val chosen = model.featured(kind)
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
                // The home page shows at most three featured items per kind.
                Text("$title · ${chosen.size}/3", color = TeddTokens.inkMuted, style = TeddType.overline)
                // With nothing chosen, the hint tells how to pick items. With more than three, it
                // warns that the extra ones are not shown.
                if (chosen.isEmpty()) RubricHint(
                    if (kind == "note") "Aucun article choisi : l'accueil montre les trois plus récents. Choisis-en depuis le Blog, menu « … » → Mettre sur l'accueil."
                    else "Aucun projet choisi : l'accueil montre les trois plus récents. Choisis-en depuis Portfolio, menu « … » → Mettre sur l'accueil."
                )
                else if (chosen.size > 3) RubricHint("Seuls les trois premiers sont montrés.")
                // All chosen items are listed, even past the third, so their order can still be
                // changed.
                for ((index, p) in chosen.withIndex()) TeddCard(
                    Modifier.fillMaxWidth(), shape = RoundedCornerShape(TeddTokens.rMd), padding = PaddingValues(TeddSpace.S4, TeddSpace.S2)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(p.title, color = TeddTokens.inkStrong, style = TeddType.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(p.slug, color = TeddTokens.inkMuted, style = TeddType.caption)
                        }
                        // Disabled on the first item, so index - 1 is always valid here.
                        AdminMiniButton("▲", enabled = index > 0) {
                            val ids = chosen.map { c -> c.id }.toMutableList()
                            // Swaps with the previous id using also: the old ids[index-1] is read
                            // first, then overwritten. For example, [a,b,c] at index 1 becomes
                            // [b,a,c]. The full reordered list is then sent.
                            ids[index] = ids[index - 1].also { ids[index - 1] = ids[index] }
                            model.reorder(kind, ids, onDone = { })
                        }
                        Spacer(Modifier.width(TeddSpace.S1))
                        // Disabled on the last item, so index + 1 always exists.
                        AdminMiniButton("▼", enabled = index < chosen.lastIndex) {
                            val ids = chosen.map { c -> c.id }.toMutableList()
                            // Same swap toward the end. For example, [a,b,c] at index 1 becomes
                            // [a,c,b].
                            ids[index] = ids[index + 1].also { ids[index + 1] = ids[index] }
                            model.reorder(kind, ids, onDone = { })
                        }
                        Spacer(Modifier.width(TeddSpace.S2))
                        // Removal is by id, with an empty completion callback.
                        AdminMiniButton("RETIRER") { model.removeFromHome(p.id) {} }
                    }
                }
            }
        }
    }
}

@Composable
private fun RoleTable(model: AdminModel, role: String, pages: List<ServerPublication>) {
    // Only the page column has a weight; the other four have fixed widths.
    val columns = listOf(
        TableColumn("Langue", width = 88.dp),
        TableColumn("Page", weight = 1f),
        TableColumn("État", width = 120.dp),
        TableColumn("Modifié", width = 128.dp),
        TableColumn("", width = 176.dp),
    )
    // Builds one row per site language, in SITE_LANGS order, whether or not that page exists yet.
    val rows = SITE_LANGS.map { lang ->
        val page = pages.firstOrNull { it.lang == lang }
        // Any page in another language; a draft created from the actions cell is linked to it.
        val other = pages.firstOrNull { it.lang != lang }
        // The five lambdas match the five columns above by position.
        listOf<@Composable () -> Unit>(
            { RoleLangCell(lang) },
            { RolePageCell(page, other) },
            { RoleStateCell(page) },
            { RoleModifiedCell(page) },
            { RoleActionsCell(page, model, lang, role, other) },
        )
    }
    AdminTable(columns = columns, rows = rows)
}


// Publications of the given kind, grouped by translation (or id when untranslated),
// keeping only groups with a visible entry, most recently published first.
private fun groupsOf(model: AdminModel, kind: String): List<List<ServerPublication>> =
    (model.publications ?: emptyList())
        .filter { it.source_kind == kind }
        .groupBy { it.translation_key.ifEmpty { it.id } }
        .values
        .filter { group -> group.any { model.shows(it) } }
        .sortedByDescending { group -> group.maxOf { it.published_at_ms } }

// ----------------------------------------------------------------------------
// Les panneaux de rubrique
// ----------------------------------------------------------------------------

@Composable
fun PairedPanel(
    model: AdminModel,
    kind: String,
    compact: Boolean,
) {
    // groups is filtered through model.shows, but all is not. FilterBar receives the unfiltered
    // list, and the empty state uses it to tell "no match" apart from "nothing yet".
    val groups = groupsOf(model, kind)
    val all = model.publications.orEmpty().filter { it.source_kind == kind }

    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        FilterBar(model, all, compact)

        if (groups.isEmpty()) {
            // Pas d'état vide tant qu'un formulaire est ouvert.
            if (model.form == null) {
                // The wording depends on whether the kind has publications that are merely
                // filtered out, or none at all.
                TeddEmptyState(
                    title = if (all.isNotEmpty()) "Rien ne répond à ce filtre"
                    else if (kind == "note") "Aucun article" else "Aucune pièce publiée",
                    description = if (all.isNotEmpty()) "Change de filtre, ou efface la recherche."
                    else "Rien de cette rubrique n'est encore sur le site.",
                    icon = "globe",
                )
            }
        } else {
            if (compact) {
                // Narrow screens get one card per translation group instead of a table row.
                groups.forEach { group -> PairedCard(model, kind, group) }
            } else {
                // The representative title takes 1.8 shares of width against one share for each
                // language column. These headers must stay in the same order as the cells in
                // pairedRow.
                val columns = listOf(
                    TableColumn(if (kind == "note") "Article" else "Projet", 1.8f),
                    TableColumn("Français", 1f),
                    TableColumn("Anglais", 1f),
                    TableColumn("Modifié", width = 128.dp),
                    TableColumn("", width = 150.dp),
                )
                // Each group becomes one table row; pairedRow returns five cells to match the five
                // columns.
                val rows = groups.map { group -> pairedRow(model, kind, group) }
                AdminTable(columns = columns, rows = rows)
            }
            // The banner appears only for notes, and only when at least one group is listed.
            if (kind == "note") FlowBanner()
        }
    }
}

// ----------------------------------------------------------------------------
// Règles de tableau
// ----------------------------------------------------------------------------

private fun pairedRow(
    model: AdminModel,
    kind: String,
    group: List<ServerPublication>,
): List<@Composable () -> Unit> {
    // The French version represents the group when it exists, otherwise the first member. Groups
    // built by groupsOf are never empty, so first() is safe there.
    val first = group.firstOrNull { it.lang == "fr" } ?: group.first()
    // The Modifié column shows the newest publication date in the group, not that of the
    // representative.
    val latest = group.maxBy { it.published_at_ms }
    // Joins the labels with " · ". For example, a featured French note "bonjour" with no series
    // gives "★ accueil · /fr/blog/bonjour".
    val details = buildList {
        if (group.any { it.featured }) add("★ accueil")
        if (first.example) add("exemple")
        // Series details come only from the representative, not from the other versions.
        first.series?.let { add("série « ${it.title} » · épisode ${it.episode}") }
        add(sitePath(first))
    }.joinToString(" · ")

    // The cell order must match the headers built in PairedPanel.
    return listOf(
        { TitleCell(first.title, details) },
        { LangState(model, kind, "fr", group) },
        { LangState(model, kind, "en", group) },
        { MonoCell(formatDay(latest.published_at_ms)) },
        { pairedRowActions(model, first, group)() },
    )
}

/** État d'une langue dans un paquet de paires du même sujet. */
@Composable
private fun LangState(
    model: AdminModel,
    kind: String,
    lang: String,
    group: List<ServerPublication>,
) {
    // p is this language's version. other is any version in a different language, used as the
    // source for translation.
    val p = group.firstOrNull { it.lang == lang }
    val other = group.firstOrNull { it.lang != lang }
    when {
        // An existing version shows its state badge and its slug.
        p != null -> Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1),
                verticalArrangement = Arrangement.spacedBy(TeddSpace.s1),
            ) {
                StateBadge(p)
            }
            Text(p.slug, style = TeddType.monoSm.copy(fontSize = 11.sp), color = TeddTokens.inkMuted,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A missing version with a sibling offers a translation from that sibling into this
        // language.
        other != null -> Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
            TeddTag("À traduire")
            TeddButton(
                "Traduire",
                onClick = { model.translate(other, lang) },
                kind = TeddButtonKind.Ghost,
                size = TeddButtonSize.Sm,
                icon = "plus",
                enabled = !model.busy,
            )
        }
        else -> TeddTag("Pas de version")
    }
}


/**
 * Wraps one language's content in a sunken card inside PairedCard. The modifier comes from
 * LangPair.
 */
@Composable
private fun LangCell(
    model: AdminModel,
    kind: String,
    lang: String,
    p: ServerPublication?,
    other: ServerPublication?,
    groupTitle: String,
    modifier: Modifier,
) {
    TeddCard(
        modifier = modifier,
        shape = RoundedCornerShape(TeddTokens.RSm),
        padding = PaddingValues(horizontal = TeddSpace.S3, vertical = TeddSpace.S3),
        tone = TeddCardTone.Sunken,
    ) { langCellContent(p, groupTitle, other, lang, model) }
}

// Shows the pages outside the sections: a filter bar, an empty state,
// a card list on compact screens or a table.
@Composable
fun OtherPanel(model: AdminModel, compact: Boolean) {
    // all is every free page, used for FilterBar and the empty-state wording; pages is only those
    // that pass model.shows.
    val all = (model.publications ?: emptyList()).filter { isOther(it) }
    val pages = all.filter { model.shows(it) }
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        FilterBar(model, all, compact)
        when {
            // No empty state while a form is open, as in PairedPanel.
            pages.isEmpty() -> if (model.form == null) TeddEmptyState(
                title = if (all.isNotEmpty()) "Rien ne répond à ce filtre"
                        else "Aucune autre page",
                body = if (all.isNotEmpty()) "Change de filtre, ou efface la recherche."
                       else "Une page libre a sa propre adresse, hors des rubriques.",
                icon = "globe",
            )
            compact -> Column(
                modifier = Modifier.padding(top = TeddSpace.s1),
                verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            ) {
                // Narrow screens list one card per free page instead of the table.
                pages.forEach { PublicationCard(model, it, compact = true) }
            }
            else -> AdminTable(
                columns = listOf(
                    TableColumn("Page", weight = 1f),
                    TableColumn("Langue", width = 64.dp),
                    TableColumn("État", width = 120.dp),
                    TableColumn("Modifié", width = 128.dp),
                    TableColumn("", width = 176.dp),
                ),
                rows = pages.map { p -> listOf<@Composable () -> Unit>(
                    { OtherTitleCell(p) },
                    { OtherLangCell(p) },
                    { OtherStateCell(p) },
                    { OtherDateCell(p) },
                    { OtherActionsCell(model, p) },
                ) },
            )
        }
    }
}

// ── Panneau Médias : galerie + photos ─────

/** Médias — galerie puis carte photos, espacement réduit en mode compact. */
@Composable
fun MediaPanel(model: AdminModel, compact: Boolean) {
    // The compact layout uses the smaller gap between the gallery and the photos card.
    Column(verticalArrangement = Arrangement.spacedBy(if (compact) TeddSpace.S4 else TeddSpace.S5)) {
        GalleryGrid(model, compact)
        PhotosCard(model, compact)
    }
}

/** Carte Exemples : nombre d'affiches d'exemple en base. */
@Composable
fun ExamplesCard(model: AdminModel) {
    // Counts example publications of every kind in the loaded list, not only the visible ones.
    val present = (model.publications ?: emptyList()).count { it.example }
    TeddCard(
        modifier = Modifier.fillMaxWidth(),
        title = "Exemples",
        icon = "edit",
        contentPadding = PaddingValues(TeddSpace.S5),
    ) {
        examplesCardContent(model, present)
    }
}


/**
 * Any code other than "en" is labeled Français.
 */
@Composable
private fun RoleLangCell(lang: String) {
    Text(
        text = if (lang == "en") "English" else "Français",
        style = TeddType.bodyStrong,
        color = TeddTokens.ink,
    )
}


@Composable
private fun RolePageCell(page: ServerPublication?, other: ServerPublication?) {
    // The path is built directly as "/lang/slug", which matches what sitePath gives for pages.
    if (page != null) {
        TitleCell(
            title = page.title,
            path = "/${page.lang}/${page.slug}",
        )
    } else {
        // The placeholder note depends on whether a version in another language exists for the new
        // draft to link to.
        TitleCell(
            title = "Pas encore écrite",
            path = if (other != null) {
                "la version ${langName(other.lang)}e existe : celle-ci lui sera reliée"
            } else {
                "le site n'a pas cette page dans cette langue"
            },
            nuance = true,
        )
    }
}


@Composable
private fun RoleStateCell(page: ServerPublication?) {
    // A missing page shows an "À écrire" tag instead of a state badge.
    if (page != null) {
        StateBadge(page)
    } else {
        TeddTag(label = "À écrire")
    }
}


@Composable
private fun RoleModifiedCell(page: ServerPublication?) {
    // Shows a dash when the page does not exist yet.
    MonoCell(if (page != null) formatDay(page.published_at_ms) else "—")
}


@Composable
private fun RoleActionsCell(
    page: ServerPublication?,
    model: AdminModel,
    lang: String,
    role: String,
    other: ServerPublication?,
) {
    if (page != null) {
        // An existing page gets the full row actions, with editing as the visible button.
        RowActions(model, page, editable = true, onEdit = { model.openEditor(page) })
    } else {
        // A new draft is linked to the existing version in the other language, if any.
        TeddButton(
            text = "Rédiger en ${langName(lang)}",
            kind = TeddButtonKind.Primary,
            icon = "plus",
            size = TeddButtonSize.Sm,
            enabled = !model.busy,
            onClick = { model.newDraft("page", lang, role, other?.id) },
        )
    }
}


/**
 * A state badge for an existing page, or a "Pas encore écrite" tag when the slot is empty.
 */
@Composable
private fun roleSlotContent(page: ServerPublication?) {
    Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.Top) {
        if (page != null) {
            StateBadge(page)
        } else {
            TeddTag(label = "Pas encore écrite")
        }
    }
}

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
            if (page != null) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        page.title,
                        color = TeddTokens.ink,
                        style = TeddType.bodyStrong,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The path and the date share one ellipsized line so the card height stays
                    // stable.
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
                // other?.id is null when no version exists in another language, so the draft is
                // then created unlinked.
                TeddButton(
                    "Rédiger en ${langName(lang)}",
                    { model.newDraft("page", lang, role, other?.id) },
                    kind = TeddButtonKind.Primary,
                    size = TeddButtonSize.Sm,
                    icon = "plus",
                    enabled = !model.busy,
                )
            }
        }
    }
}

// Actions for a paired row: the first version is edited directly, the other
// language versions get their own edit / unpublish / republish menu entries.
private fun pairedRowActions(model: AdminModel, first: ServerPublication, group: List<ServerPublication>): @Composable () -> Unit = {
    RowActions(model, first, true, { model.openEditor(first) },
        group.filter { it.id != first.id }.flatMap { p ->
            listOfNotNull(
                MenuAction("Modifier la version ${langName(p.lang)}e", "edit", { model.openEditor(p) }),
                if (p.online) MenuAction("Retirer la version ${langName(p.lang)}e", "x", { model.confirmUnpublish = p })
                else MenuAction("Remettre en ligne la version ${langName(p.lang)}e", "globe", { model.republish(p) })
            )
        }
    )
}


/** Rubric/category rows pair all languages in one card: one cell per language. */
@Composable private fun PairedCard(model: AdminModel, kind: String, group: List<ServerPublication>) {
    // The card title comes from the group's first member. A cell repeats a version's title only
    // when it differs from this one.
    val title = group.first().title
    TeddCard {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
            Text(title, color = TeddTokens.ink, style = TeddType.bodyStrong, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Cards always stack their language cells, whatever the screen width.
            LangPair(true) { lang, modifier ->
                LangCell(model, kind, lang, group.firstOrNull { it.lang == lang }, group.firstOrNull { it.lang != lang }, title, modifier)
            }
        }
    }
}

// Content of one language cell: tag, site path or missing-version label, title, series, date and actions.
@Composable
private fun ColumnScope.langCellContent(
    p: ServerPublication?,
    groupTitle: String,
    other: ServerPublication?,
    lang: String,
    model: AdminModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The language tag always comes first, even when the version is missing.
            TeddTag(lang.uppercase())
            if (p != null) {
                Text(
            sitePath(p),
            style = TeddType.monoSm.copy(fontSize = 11.sp),
            color = TeddTokens.inkMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
                StateBadge(p)
            } else Text("Pas de version", style = TeddType.caption, color = TeddTokens.inkMuted, modifier = Modifier.weight(1f))
        }
        if (p != null) {
            // The title is shown only when this version's title differs from the card title, so a
            // translated title stays visible.
            if (p.title != groupTitle) {
                Text(p.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = TeddType.body, color = TeddTokens.ink)
            }
            p.series?.let {
                Text("Série « ${it.title} » · épisode ${it.episode}", style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(formatDay(p.published_at_ms), style = TeddType.caption, color = TeddTokens.inkMuted, modifier = Modifier.weight(1f))
                // remember keyed on model and p keeps the same lambda across recompositions until
                // the publication changes.
                RowActions(model, p, editable = true, onEdit = remember(model, p) { { model.openEditor(p) } })
            }
        } else if (other != null) {
            // Offered only when another language exists to translate from; with no sibling, only
            // the "Pas de version" label appears.
            TeddButton(
                "Ajouter la version ${langName(lang)}e",
                onClick = remember(model, other, lang) { { model.translate(other, lang) } },
                size = TeddButtonSize.Sm,
                icon = "plus",
                enabled = !model.busy,
            )
        }
    }
}

// Cells of one publication row in the "other" publications panel.

@Composable
private fun OtherTitleCell(p: ServerPublication) {
    // The subtitle joins the page path with a label for its kind.
    TitleCell(p.title, "/${p.lang}/${p.slug} · ${kindLabel(p.source_kind)}")
}

@Composable
private fun OtherLangCell(p: ServerPublication) {
    // The language code is shown uppercase, for example "fr" becomes "FR".
    TeddTag(p.lang.uppercase())
}

@Composable
private fun OtherStateCell(p: ServerPublication) {
    StateBadge(p)
}

@Composable
private fun OtherDateCell(p: ServerPublication) {
    MonoCell(formatDay(p.published_at_ms))
}

@Composable
private fun OtherActionsCell(model: AdminModel, p: ServerPublication) {
    RowActions(model, p, true, { model.openEditor(p) })
}

/**
 * Content of the examples card: the explanatory hints, the count of examples on the
 * server, and the buttons to fill the site with examples or to remove them.
 *
 * @param present how many examples are currently on the server.
 */
@Composable
private fun ColumnScope.examplesCardContent(
    model: AdminModel,
    present: Int,
) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        RubricHint(
            "Remplit chaque rubrique d'exemples en français et en anglais : accueil, " +
                "à propos, trois pièces de portfolio, un article de blog et une série de " +
                "trois épisodes. Tous partent en ligne, marqués « Exemple » : le site se " +
                "montre complet, et tu remplaces chaque exemple par ton contenu à ton " +
                "rythme. Une page d'exemple que tu réécris devient la tienne ; une pièce " +
                "ou un article d'exemple se retire quand le tien est en ligne.",
        )
        // Plural only above one: 1 gives "1 exemple sur le serveur.", 3 gives "3 exemples sur le
        // serveur.".
        RubricHint(
            if (present == 0) "Aucun exemple sur le serveur."
            else "$present exemple" + (if (present > 1) "s" else "") + " sur le serveur.",
        )
        // The row scrolls sideways so both buttons stay reachable when the card is narrower than
        // they are.
        val scroll = rememberScrollState()
        Row(
            Modifier.horizontalScroll(scroll),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        ) {
            TeddButton(
                "Remplir avec des exemples", onClick = model::fillExamples,
                enabled = !model.busy, icon = "plus",
            )
            // Removal appears only when examples exist. It only sets a confirmation flag on the
            // model.
            if (present > 0) {
                TeddButton(
                    "Retirer les exemples",
                    onClick = { model.confirmRemoveExamples = true },
                    enabled = !model.busy, kind = TeddButtonKind.Ghost,
                )
            }
        }
    }
}

/** Une page libre en carte, pour les écrans étroits : titre et adresse, état, date et actions. */
@Composable
private fun PublicationCard(model: AdminModel, p: ServerPublication, compact: Boolean) {
    // Reuses the table's title, state, date and action cells so the card and the table show the
    // same data.
    TeddCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(TeddTokens.rMd), padding = PaddingValues(TeddSpace.s4)) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            OtherTitleCell(p)
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.CenterVertically) {
                OtherStateCell(p)
                OtherDateCell(p)
            }
            OtherActionsCell(model, p)
        }
    }
}
