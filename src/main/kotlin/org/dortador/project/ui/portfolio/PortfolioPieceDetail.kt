/*
 * Renders two portfolio screens from a shared PortfolioModel: the header of the piece list and the
 * full view of one Portfolio_piece. The header reads the counts and writes the model's editor,
 * pieceFilter and search fields. The detail view triggers model actions such as togglePinned,
 * togglePublished, confirmDelete and openCompetence. PieceDetail decodes the piece's stored links
 * and images with PortfolioCodecs. It then lays out, top to bottom, the action bar and title, the
 * markdown body, images, links and the demonstrated-competence grid. The compact flag only changes
 * sizing, padding and labels.
 */
package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import com.valriza.db.Portfolio_piece
import org.dortador.project.portfolio.CompetenceLevel
import org.dortador.project.portfolio.PortfolioCodecs
import org.dortador.project.ui.TeddFitText
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddVisibility
import org.dortador.project.ui.TeddVisibilityBadge
import org.dortador.project.ui.teddClickable

/**
 * Shows the total and published counts. With 5 pieces and 2 published the subtitle reads "5 · 2
 * publiées". With 1 or 0 published it keeps the singular "publiée", because the plural suffix
 * needs publishedCount above 1.
 */
@Composable
fun PiecesHeader(model: PortfolioModel, compact: Boolean) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In compact mode the title column loses its start padding so it lines up with the
            // screen edge.
            Column(Modifier.weight(1f).padding(start = if (compact) 0.dp else TeddSpace.s2)) {
                Text("Pièces", style = TeddType.BodyStrong, color = TeddTokens.Ink)
                Text(
                    "${model.pieces.size} · ${model.publishedCount} publiée${if (model.publishedCount > 1) "s" else ""}",
                    style = TeddType.MonoSm.copy(fontSize = 11.sp),
                    color = TeddTokens.InkMuted,
                )
            }
            // Compact mode passes an empty label, so only the plus icon shows. Either way the
            // click opens the piece editor with a null piece.
            TeddButton(
                label = if (compact) "" else "Nouvelle pièce",
                onClick = { model.editor = PortfolioEditor.Piece(null) },
                kind = TeddButtonKind.Secondary,
                size = TeddButtonSize.Sm,
                icon = "plus",
            )
        }
        // Tabs
        TeddTabs(
            tabs = PieceFilter.entries.map { TeddTab(it.name, it.label) },
            selected = model.pieceFilter.name,
            onSelect = { id -> model.pieceFilter = PieceFilter.valueOf(id) },
        )
        // The search field only shows once there are more than four pieces
        if (model.pieces.size > 4) {
            // Hiding the field at four pieces or fewer does not reset model.search, so any earlier
            // query stays in the model.
            TeddField(
                label = "Recherche",
                value = model.search,
                onValueChange = { model.search = it },
                placeholder = "Titre, contexte, récit…",
            )
        }
    }
}


// ─── Detail ────────────────────────────────────────────────────

/** Full piece view: markdown body, images, links and the demonstrated grid. */
@Composable
fun PieceDetail(p: Portfolio_piece, model: PortfolioModel, compact: Boolean, onBack: (() -> Unit)? = null) {
    // Only the exact status string "published" counts as published. Every other value is shown and
    // toggled as a draft.
    val published = p.status == "published"
    // Links and images are stored encoded on the row and decoded here each time the composable
    // runs. The sections below are skipped when the decoded lists are empty.
    val links = PortfolioCodecs.decodeLinks(p.links)
    val images = PortfolioCodecs.decodeImages(p.images)
    // The competence links attached to this piece feed the "Compétences démontrées" grid at the
    // bottom.
    val demonstrated = model.linksOf(p.id)
    // Captured once so the image and link rows can open external URLs.
    val uriHandler = LocalUriHandler.current

    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S6), modifier = Modifier.fillMaxWidth()) {
        // retour à la liste des pièces
        if (onBack != null) {
            // The back button exists only when the caller supplies onBack.
            TeddButton(
                "Pièces", onClick = onBack, kind = TeddButtonKind.Ghost,
                size = TeddButtonSize.Sm, icon = "chevron-left",
            )
        }
        // header
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TeddVisibilityBadge(if (published) TeddVisibility.Public else TeddVisibility.Draft,
                    label = if (published) "Publiée" else "Brouillon")
                // pinned is stored as a Long, and only 1L means pinned. The tag, the pin button's
                // active state and its tint all use this same test.
                if (p.pinned == 1L) TeddTag("Épinglée", icon = "pin")
                Spacer(Modifier.weight(1f))
                // Remembering the lambda keyed on model and p rebuilds it whenever a new piece row
                // arrives, so the toggle always acts on the current p.
                TeddIconButton(onClick = remember(model, p) { { model.togglePinned(p) } },
                    active = p.pinned == 1L,
                    content = {
                        TeddIcon(
                            "pin",
                            size = 14.dp,
                            tint = if (p.pinned == 1L) TeddTokens.ink else TeddTokens.inkMuted,
                        )
                    })
                // Label, button kind and globe icon all flip on the published flag. Unpublishing
                // uses the quieter Ghost style with no icon.
                TeddButton(
                    if (published) "Retirer du site" else "Publier sur le site",
                    onClick = remember(model, p) { { model.togglePublished(p) } },
                    kind = if (published) TeddButtonKind.Ghost else TeddButtonKind.Publish,
                    size = TeddButtonSize.Sm,
                    icon = if (published) null else "globe",
                )
                TeddButton("Modifier", onClick = remember(model, p) { { model.editor = PortfolioEditor.Piece(p) } },
                    kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "edit")
                // Deleting is two-step: this only records the target in model.confirmDelete, and
                // the removal itself happens elsewhere.
                TeddIconButton(onClick = remember(model, p) { { model.confirmDelete = DeleteTarget.Piece(p) } },
                    content = { TeddIcon("trash", size = 14.dp, tint = TeddTokens.inkMuted) })
            }
            // The title uses the smaller title2 style in compact mode and is limited to three
            // lines with a 16sp floor.
            TeddFitText(p.title, style = if (compact) TeddType.title2 else TeddType.title1,
                minFontSize = 16.sp, maxLines = 3)
            // The subtitle is omitted both when it is null and when it is only whitespace.
            p.subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = TeddTokens.inkMuted, style = TeddType.bodyLg)
            }
            // période / projet lié / étape
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each meta row appears only when its helper returns a value, so a piece without
                // dates, project or step shows an empty column.
                periodLabel(p.date_start, p.date_end)?.let { PfMetaRow("calendar", it) }
                model.projectName(p.project_id)?.let { PfMetaRow("grid", "Projet · $it") }
                model.stepTitle(p.step_id)?.let { PfMetaRow("flag", "Étape · $it") }
            }
        }

        // corps — vrai markdown (titres, listes, code)
        if (p.body.isNotBlank()) {
            // Headings, lists and paragraphs are mapped onto the app's type scale. h2 is title2
            // shrunk to 18sp with a 24sp line height.
            Markdown(
                content = p.body,
                modifier = Modifier.fillMaxWidth(),
                colors = markdownColor(text = TeddTokens.ink),
                typography = markdownTypography(
                    h1 = TeddType.title2, h2 = TeddType.title2.copy(fontSize = 18.sp, lineHeight = 24.sp),
                    h3 = TeddType.bodyStrong, text = TeddType.bodyLg, quote = TeddType.quote,
                    paragraph = TeddType.bodyLg, ordered = TeddType.bodyLg,
                    bullet = TeddType.bodyLg, list = TeddType.bodyLg,
                ),
            )
        }

        // images
        if (images.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PfEyebrow("Images")
                images.forEach { img ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Image height is clamped between 80dp and 360dp, or 220dp in compact
                        // mode. Clipping to the medium radius rounds the corners.
                        PieceImageView(
                            db = model.repos.db, image = img,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 80.dp, max = if (compact) 220.dp else 360.dp)
                                .clip(RoundedCornerShape(TeddTokens.rMd)),
                        )
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            if (img.caption.isNotBlank()) {
                                Text(img.caption, color = TeddTokens.inkMuted, style = TeddType.caption,
                                    modifier = Modifier.weight(1f))
                            } else Spacer(Modifier.weight(1f))
                            // « Ouvrir » seulement pour une image qui n'est pas un fichier local
                            if (!PieceImages.isFile(img.url)) {
                                val url = img.url
                                // runCatching discards any exception from openUri, for example
                                // when no app can handle the URL. The trailing Unit makes the
                                // lambda return Unit.
                                TeddButton("Ouvrir", onClick = remember(uriHandler, img) { { runCatching { uriHandler.openUri(url) }; Unit } },
                                    kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
                            }
                        }
                    }
                }
            }
        }

        // liens
        if (links.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                PfEyebrow("Liens")
                links.forEach { l ->
                    val url = l.url
                    // The same guarded opener is used here, and the whole row is clickable rather
                    // than a separate button.
                    val onOpen = remember(uriHandler, l) { { runCatching { uriHandler.openUri(url) }; Unit } }
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(TeddTokens.rSm))
                            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
                            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
                            .teddClickable(onOpen)
                            .padding(horizontal = 10.dp, vertical = 8.dp)) {
                        TeddIcon("arrow-right", size = 14.dp, tint = TeddTokens.inkMuted)
                        Column(modifier = Modifier.weight(1f)) {
                            // libellé, ou l'URL à défaut
                            val shown = l.label.ifBlank { l.url }
                            Text(shown, color = TeddTokens.ink, style = TeddType.label,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (l.label.isNotBlank()) {
                                Text(l.url, color = TeddTokens.inkMuted, style = TeddType.monoSm.copy(fontSize = 11.sp),
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }

        // compétences démontrées (grille lecture)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            PfEyebrow("Compétences démontrées · ${demonstrated.size}")
            if (demonstrated.isEmpty()) {
                Text("Aucune pour l'instant. Modifie la pièce pour en rattacher.",
                    color = TeddTokens.inkMuted, style = TeddType.body)
            }
            demonstrated.forEach { link ->
                val comp = model.competencesById[link.competence_id] ?: return@forEach
                // criterion_id is optional. When it is null, or matches no entry in
                // model.criteria, crit stays null.
                val crit = link.criterion_id?.let { cid -> model.criteria.firstOrNull { it.id == cid } }
                // niveau du critère lié, sinon celui de la compétence
                val lvl = crit?.let { CompetenceLevel.of(it.level) } ?: model.levelOf(comp.id)
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(TeddTokens.rSm))
                        // la ligne ouvre la compétence
                        .teddClickable(remember(model, comp) { { model.openCompetence(comp.id) } })
                        .padding(horizontal = TeddSpace.S2, vertical = TeddSpace.S2)) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(comp.name, color = TeddTokens.ink, style = TeddType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Joins the criterion label and a non-blank note, e.g. "Analyse · voir
                        // annexe". If both are absent the result is empty and no caption is drawn.
                        val sub = listOfNotNull(crit?.label, link.note?.takeIf { it.isNotBlank() }).joinToString(" · ")
                        if (sub.isNotBlank()) Text(sub, color = TeddTokens.inkMuted, style = TeddType.caption,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    // The badge sits at the row's end, after the weighted text column has taken
                    // the remaining width.
                    LevelBadge(lvl)
                }
            }
        }
    }
}
