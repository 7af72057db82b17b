/*
 * Builds the "site" tab of the admin screen in Compose, reading state from AdminModel (site,
 * stats, rubric, form, busy, formError) and sending button clicks back to model actions. SiteTab
 * draws a header, an open form if there is one, and then one panel chosen by the current rubric.
 * The settings panel stacks a visits card built from server stats, an examples card and a
 * downloads card. The downloads card keeps a local map of edited addresses, seeded from the saved
 * map, and compares the two to decide whether saving is allowed. The photos card walks the PHOTOS
 * slots and matches each one to the site's uploaded photos by slot number.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.dortador.project.server.ServerSite
import org.dortador.project.server.ServerSiteStats
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.TeddVisibility
import org.dortador.project.ui.TeddVisibilityBadge

// Download targets: platform key and its label.
private val PLATFORMS = listOf(
    "android" to "Android (fichier APK)",
    "ios" to "iPhone et iPad (TestFlight ou App Store)",
    "windows" to "Windows",
    "mac-arm" to "Mac · Apple Silicon",
    "mac-intel" to "Mac · Intel",
    "linux" to "Linux (paquet .deb)",
    "web" to "Application dans le navigateur",
)

// Photo slot number to its title and placement hint.
private val PHOTOS = listOf(
    1 to ("Portrait principal" to "Dans le grand cadre de la page À propos."),
    2 to ("Seconde photo" to "En médaillon, sur le portrait principal."),
)

/**
 * Draws the tab for the model's current rubric, with tighter spacing in compact mode. Portfolio
 * and Blog share PairedPanel and differ only in the kind string passed to it. Accounts draws no
 * panel here, only the header and any open form.
 */
@Composable
fun SiteTab(model: AdminModel, compact: Boolean) {
    val gap = if (compact) TeddSpace.S4 else TeddSpace.S5
    val r = model.rubric
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        RubricHeader(model, compact) { RubricHeaderActions(model, r, compact) }
        OpenForm(model)
        when (r) {
            SiteRubric.Portfolio -> PairedPanel(model, "portfolio_piece", compact)
            SiteRubric.Blog -> PairedPanel(model, "note", compact)
            SiteRubric.Media -> MediaPanel(model, compact)
            SiteRubric.Other -> OtherPanel(model, compact)
            SiteRubric.Home -> RolePanel(model, "home", compact)
            SiteRubric.About -> RolePanel(model, "about", compact)
            SiteRubric.Settings -> SettingsPanel(model, compact)
            SiteRubric.Accounts -> {}
        }
    }
}

/** Carte des photos de la page À propos du site. **/
@Composable
fun PhotosCard(model: AdminModel, compact: Boolean) {
    // No card is drawn until the model has a site loaded.
    val site = model.site ?: return
    TeddCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(TeddSpace.S5),
        title = "Photos de la page À propos",
        icon = "users",
    ) {
        // The card body is a ColumnScope, which is handed on so the content is laid out inside the
        // card's column.
        photosCardContent(site, model, this)
    }
}

/** Carte des liens de telechargement, comparee aux valeurs enregistrees. **/
@Composable
private fun DownloadsCard(model: AdminModel, saved: Map<String, String>) {
    // The edit map is keyed on saved, so a new saved map replaces any unsaved edits, while edits
    // survive ordinary recompositions. For example, with saved = {android: "a"}, clearing the
    // Android field gives {android: ""}, which filters to {} and differs from saved, so removing
    // an address also counts as a change.
    val urls = remember(saved) { mutableStateOf(saved) }
    // Les champs vides sont ignores et les URL rognees avant la comparaison.
    val changed = urls.value.filterValues { it.isNotBlank() }.mapValues { it.value.trim() } != saved
    TeddCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(TeddSpace.S5),
        title = "Téléchargements",
        icon = "globe",
    ) {
        DownloadsCardContent(model, urls, changed, this)
    }
}

@Composable
private fun RowScope.RubricHeaderActions(model: AdminModel, rubric: SiteRubric, compact: Boolean) {
    // While a form is open the header shows no actions, so a second draft or publish cannot be
    // started over it.
    if (model.form != null) return
    when (rubric) {
        SiteRubric.Portfolio, SiteRubric.Blog -> {
            // Both buttons share this kind: "note" for Blog and "portfolio_piece" for Portfolio.
            val kind = if (rubric == SiteRubric.Blog) "note" else "portfolio_piece"
            val size = if (compact) TeddButtonSize.Sm else TeddButtonSize.Md
            TeddButton(
                if (rubric == SiteRubric.Blog) "Depuis une note" else "Depuis une pièce",
                onClick = remember(model, kind) {
                    {
                        // Opens the publish flow for existing content of this kind, in French.
                        model.openPublish(
                            PublicationForm.Content(
                                kind = kind,
                                lang = "fr",
                            )
                        )
                    }
                },
                icon = "notes",
                kind = TeddButtonKind.Ghost,
                size = size,
                enabled = !model.busy,
            )
            TeddButton(
                if (rubric == SiteRubric.Blog) "Nouvel article" else "Nouveau projet",
                onClick = remember(model, kind) { { model.newDraft(kind, "fr") } },
                icon = "plus",
                kind = TeddButtonKind.Primary,
                size = size,
                enabled = !model.busy,
            )
        }
        // Adding an image also needs an image picker on this device; without one the button stays
        // disabled.
        SiteRubric.Media -> TeddButton(
            "Ajouter une image",
            onClick = remember(model) { { model.addToGallery() } },
            icon = "plus",
            kind = TeddButtonKind.Primary,
            size = if (compact) TeddButtonSize.Sm else TeddButtonSize.Md,
            enabled = !model.busy && TeddImagePicker.pick != null,
        )
        SiteRubric.Other -> TeddButton(
            "Nouvelle page libre",
            onClick = remember(model) { { model.newDraft("page", "fr") } },
            icon = "plus",
            kind = TeddButtonKind.Primary,
            size = if (compact) TeddButtonSize.Sm else TeddButtonSize.Md,
            enabled = !model.busy,
        )
        // Home and every other rubric get no header actions.
        SiteRubric.Home -> Unit
        else -> Unit
    }
}

/**
 * Lays out the visit blocks: stacked in a column when [compact], otherwise side by side
 * in a row where each block takes an equal share of the width.
 */
@Composable
private fun VisitsCardContent(compact: Boolean, blocks: List<Pair<Any?, @Composable () -> Unit>>) {
    // The first element of each pair is ignored here, and only the composable block is drawn.
    if (compact) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S4)) {
            blocks.forEach { (_, block) -> block() }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S5), verticalAlignment = Alignment.Top) {
            // Each block gets weight 1, so two blocks split the row width evenly after the S5 gap.
            blocks.forEach { (_, block) ->
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { block() }
            }
        }
    }
}

// Sections of the visits card: top pages, referrers, downloads and app usage over the last 30 days.
// CountList and PLATFORMS are declared elsewhere in this file.
@Composable
private fun topPagesSection(stats: ServerSiteStats) {
    // Rows keep the order of the list as the stats object supplies it, each showing a path and its
    // view count.
    CountList(
        title = "PAGES LES PLUS LUES · 30 JOURS",
        rows = stats.top_pages_30d.map { it.path to it.views },
        empty = "Aucune page vue.",
    )
}

@Composable
private fun referrersSection(stats: ServerSiteStats) {
    CountList(
        title = "D'OÙ ILS VIENNENT · 30 JOURS",
        rows = stats.referrers_30d.map { it.path to it.views },
        empty = "Pas encore de provenance.",
    )
}

// Download paths are shown by their platform label when one is known, else by the raw path.
@Composable
private fun downloadsSection(stats: ServerSiteStats) {
    CountList(
        title = "TÉLÉCHARGEMENTS · 30 JOURS",
        rows = stats.downloads_30d.map { (PLATFORMS.firstOrNull { p -> p.first == it.path }?.second ?: it.path) to it.views },
        empty = "Aucun téléchargement compté : les cartes du site passent par le serveur depuis la 3.19.0.",
    )
}

@Composable
private fun appUsageSection(stats: ServerSiteStats) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s1),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("L'APPLI DANS LE NAVIGATEUR · 30 JOURS", style = TeddType.overline, color = TeddTokens.inkMuted)
        // The empty test uses views only. Otherwise each word is pluralised on its own count, so 1
        // visitor and 3 views read "1 visiteur · 3 ouvertures".
        Text(
            text = if (stats.app_views_30d == 0L) "Aucune ouverture comptée."
            else "${stats.app_visitors_30d} visiteur${if (stats.app_visitors_30d > 1L) "s" else ""} · " +
                "${stats.app_views_30d} ouverture${if (stats.app_views_30d > 1L) "s" else ""}",
            style = TeddType.monoSm,
            color = TeddTokens.ink,
        )
    }
}


// Content of the downloads card: one address field per platform, the form error and the save button.
@Composable
private fun DownloadsCardContent(
    model: AdminModel,
    urls: MutableState<Map<String, String>>,
    changed: Boolean,
    scope: ColumnScope,
) = with(scope) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3), horizontalAlignment = Alignment.Start) {
        Text(
            "L'adresse du fichier ou de la fiche de chaque plateforme. Une plateforme sans adresse " +
                "s'affiche « Bientôt disponible » sur le site.",
            style = TeddType.caption, color = TeddTokens.inkMuted,
        )
        // One field per platform, in PLATFORMS order. A key missing from the map shows an empty
        // field.
        PLATFORMS.forEach { (key, label) ->
            TeddField(
                label = label,
                value = urls.value[key].orEmpty(),
                onValueChange = { v -> urls.value = urls.value + (key to v.trim()) },
                keyboardType = KeyboardType.Uri,
                placeholder = "https://…",
            )
        }
        // Shows the model's current form error above the save button.
        FormError(model.formError)
        // Only non-blank addresses are saved; the button is enabled when idle and something changed.
        TeddButton(
            label = if (model.busy) "Enregistrement…" else "Enregistrer",
            onClick = { model.saveDownloads(urls.value.filterValues { it.isNotBlank() }) },
            kind = TeddButtonKind.Publish,
            enabled = !model.busy && changed,
        )
    }
}

// ─── Panel: Settings ───────────────────────────────────────────────────────────
@Composable
private fun SettingsPanel(model: AdminModel, compact: Boolean) {
    // The whole settings panel waits for the site, because the downloads card needs its saved
    // downloads map.
    val site = model.site ?: return
    Column(
        Modifier,
        verticalArrangement = Arrangement.spacedBy(if (compact) TeddSpace.S4 else TeddSpace.S5),
    ) {
        // The visits card appears only when the stats and their site part are both present.
        model.stats?.site?.let { VisitsCard(it, compact) }
        // Both cards below are capped at 720 dp wide and stay left-aligned.
        Box(Modifier.widthIn(max = 720.dp), contentAlignment = Alignment.TopStart) { ExamplesCard(model) }
        // The saved downloads map is the reference for change detection, and a new one resets the
        // card's edits.
        Box(Modifier.widthIn(max = 720.dp), contentAlignment = Alignment.TopStart) { DownloadsCard(model, site.downloads) }
    }
}

// Body of the visits card: the explanatory caption, one tile per period,
// then either an empty-state caption or two rows of count lists.
@Composable
private fun ColumnScope.visitsCardContent(v: ServerSiteStats, compact: Boolean) {
  Column(
    verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      "Visiteurs distincts et pages vues, comptés par le serveur à chaque page ouverte. " +
      "Sans cookie : un visiteur est une empreinte qui change chaque jour.",
      color = TeddTokens.inkMuted, style = TeddType.caption,
    )
    // Each tile holds a label, a visitor count and a views caption. Only today's caption is
    // pluralised: 1 reads "1 page vue" and 5 reads "5 pages vues". The 7-day and 30-day captions
    // always use the plural.
    val tiles = listOf(
      Triple("AUJOURD'HUI", v.visitors_today,
        "${v.views_today} page${if (v.views_today > 1) "s" else ""} vue" +
          if (v.views_today > 1) "s" else ""),
      Triple("7 JOURS", v.visitors_7d, "${v.views_7d} pages vues"),
      Triple("30 JOURS", v.visitors_30d, "${v.views_30d} pages vues"),
    )
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3),
      verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
      maxItemsInEachRow = if (compact) 1 else 3,
    ) {
      ActivityTileCards(tiles)
    }
    // The empty state depends on top pages, app views and downloads being empty. Referrers are not
    // part of this test.
    if (v.top_pages_30d.isEmpty() && v.app_views_30d == 0L && v.downloads_30d.isEmpty()) {
      Text(
        "Aucune visite comptée pour l'instant : le site reçoit la balise à sa prochaine reconstruction.",
        color = TeddTokens.inkMuted, style = TeddType.caption,
      )
    } else {
      // Two rows, each holding two keyed lists laid out by the same column helper.
      VisitsCardContent(compact, listOf(
        "pages" to { topPagesSection(v) },
        "from" to { referrersSection(v) },
      ))
      VisitsCardContent(compact, listOf(
        "dl" to { downloadsSection(v) },
        "app" to { appUsageSection(v) },
      ))
    }
  }
}


// Content of the photos card: one block per slot with its state and the choose/remove buttons.
@Composable
private fun photosCardContent(site: ServerSite, model: AdminModel, card: ColumnScope) = with(card) {
    // Each slot block is drawn into the photo card's column, with small spacing between blocks.
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "JPEG, PNG ou WebP, 6 Mo au plus, de préférence en portrait. Le site les réduit à la bonne taille.",
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
        )
        // A null picker means this device cannot choose images. The note explains this, and the
        // choose buttons below are disabled.
        if (TeddImagePicker.pick == null) {
            Text(
                "Cet appareil ne sait pas encore choisir une image : envoie tes photos depuis l'ordinateur, Android ou le navigateur.",
                style = TeddType.caption,
                color = TeddTokens.inkMuted,
            )
        }
        PHOTOS.forEach { (slot, copy) ->
            val photo = site.photos.firstOrNull { it.slot == slot }
            Column(
                verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        copy.first,
                        style = TeddType.bodyStrong,
                        color = TeddTokens.ink,
                        modifier = Modifier.weight(1f),
                    )
                    // A filled slot shows a public "En ligne" badge, and an empty slot shows a
                    // plain tag.
                    if (photo != null) TeddVisibilityBadge(TeddVisibility.Public, label = "En ligne")
                    else TeddTag("Aucune photo")
                }
                // For a filled slot, the placement hint is followed by the formatted file size and
                // upload day.
                Text(
                    if (photo != null)
                        "${copy.second} ${formatBytes(photo.size_bytes)}, envoyée le ${formatDay(photo.updated_at_ms)}."
                    else copy.second,
                    style = TeddType.caption,
                    color = TeddTokens.inkMuted,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The label and emphasis switch to a secondary "Remplacer" once a photo
                    // exists. Choosing needs both an idle model and an image picker.
                    TeddButton(
                        if (photo != null) "Remplacer" else "Choisir une photo",
                        { model.choosePhoto(slot) },
                        kind = if (photo != null) TeddButtonKind.Secondary else TeddButtonKind.Primary,
                        size = TeddButtonSize.Sm,
                        enabled = !model.busy && TeddImagePicker.pick != null,
                    )
                    // Removal is offered only for a filled slot and needs no picker, only an idle
                    // model.
                    if (photo != null) {
                        TeddButton(
                            "Retirer",
                            { model.removePhoto(slot) },
                            kind = TeddButtonKind.Ghost,
                            size = TeddButtonSize.Sm,
                            enabled = !model.busy,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CountList(title: String, rows: List<Pair<String, Long>>, empty: String) {
    // Draws a title followed by one line per row. With no rows the loop draws nothing, so only the
    // empty message appears under the title.
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
        Text(title, color = TeddTokens.inkMuted, style = TeddType.overline)
        if (rows.isEmpty()) Text(empty, color = TeddTokens.inkMuted, style = TeddType.caption)
        for ((k, n) in rows) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
                // The label takes the remaining width and is cut to one line with an ellipsis,
                // which keeps the count at the right edge.
                Text(k, color = TeddTokens.ink, style = TeddType.monoSm, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(n.toString(), color = TeddTokens.inkMuted, style = TeddType.monoSm)
            }
        }
    }
}

/** Carte des visites du site, comptées par le serveur. */
@Composable
private fun VisitsCard(v: ServerSiteStats, compact: Boolean) {
    // Full-width card whose ColumnScope body lets the visitsCardContent extension be called
    // directly.
    TeddCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(TeddSpace.S5),
        title = "Visites du site",
        icon = "globe",
    ) {
        visitsCardContent(v, compact)
    }
}
