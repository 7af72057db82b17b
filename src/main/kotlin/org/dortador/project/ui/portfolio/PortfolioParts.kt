/*
 * Renders the portfolio's piece list in Compose and sets up Coil image loading for it. PiecesList
 * reads both the full and the filtered pieces from PortfolioModel. It then shows an empty state, a
 * no-match notice, or one PieceCard per piece. Each card resolves competence names through the
 * model's links and competence map. PortfolioEmpty opens the editor by assigning model.editor.
 * Loaders are built two ways: a shared singleton with a memory cache, and a separate builder that
 * registers a Ktor fetcher for Uri requests.
 */
package org.dortador.project.ui.portfolio

import androidx.compose.runtime.Composable
import coil3.ImageLoader
import coil3.compose.setSingletonImageLoaderFactory
import org.dortador.project.ui.TeddDates
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Portfolio_piece
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.TeddVisibility
import org.dortador.project.ui.TeddVisibilityBadge
import org.dortador.project.ui.teddCardShadow
import org.dortador.project.ui.teddClickable
import androidx.compose.runtime.remember
import org.dortador.project.ui.TeddEmptyState
import coil3.PlatformContext
import coil3.Uri
import coil3.network.ktor3.KtorNetworkFetcherFactory

@Composable
fun rememberPortfolioImageLoader() {
    // Registers the factory for Coil's shared singleton loader, so image requests made without an
    // explicit loader use this configuration.
    setSingletonImageLoaderFactory { ctx ->
        ImageLoader.Builder(ctx)
            // Cache mémoire : conserve les images le temps de la session.
            .memoryCache {
                coil3.memory.MemoryCache.Builder()
                    .maxSizePercent(ctx, 0.30)
                    .build()
            }
            .build()
    }
}

/**
 * Each date goes through TeddDates.formatShort, and the wording depends on which sides survive
 * formatting: both give "s → e", only a start gives "depuis s", only an end gives "jusqu'au e",
 * and neither gives null.
 */
fun periodLabel(start: String?, end: String?): String? {
    val s = TeddDates.formatShort(start, true)
    val e = TeddDates.formatShort(end, true)
    return when {
        s != null && e != null -> "$s → $e"
        s != null              -> "depuis $s"
        e != null              -> "jusqu'au $e"
        else                   -> null
    }
}


// Draws one portfolio piece with its title, subtitle, visibility badge and either its
// competence count or its period.
@Composable
fun PieceCard(p: Portfolio_piece, model: PortfolioModel, selected: Boolean, card: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(TeddTokens.RMd)
    val published = p.status == "published"
    // Links whose competence_id is missing from competencesById are dropped, and distinct() merges
    // equal names, so three links (one unknown, two naming the same competence) count as 1.
    val comps = model.linksOf(p.id).mapNotNull { model.competencesById[it.competence_id]?.name }.distinct()
    // The shadow marks selection and the border marks compact card mode; both can apply at once.
    val mod = Modifier.fillMaxWidth()
        .then(if (selected) Modifier.teddCardShadow(shape) else Modifier)
        .then(if (card) Modifier.border(1.dp, TeddTokens.line, shape) else Modifier)
    Column(
        mod.teddClickable(
            onClick,
            shape,
            // Flat list rows sit on a transparent background and get a grey hover tint.
            if (selected || card) TeddTokens.surface else Color.Transparent,
            if (selected || card) TeddTokens.surface else TeddTokens.surfaceSunken,
            pressedFill = null,
        ).padding(horizontal = TeddSpace.S3, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S1),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(p.title, style = TeddType.bodyStrong, color = TeddTokens.ink, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // pinned is stored as a Long, and only the exact value 1 shows the pin.
            if (p.pinned == 1L) TeddIcon("pin", color = TeddTokens.modPortfolio, size = 13.dp)
        }
        // A null or blank subtitle hides the line entirely rather than leaving an empty row.
        p.subtitle?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // caption row: status, competence count, period / date
        val rightText = when {
            // The competence count wins over the period: 1 gives "1 compétence" and 2 gives "2
            // compétences". With no named competences and no dates the text is empty.
            comps.isNotEmpty() -> "${comps.size} compétence${if (comps.size > 1) "s" else ""}"
            else -> periodLabel(p.date_start, p.date_end).orEmpty()
        }
        Row(
            modifier = Modifier.padding(top = TeddSpace.S1),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any status other than "published" is shown as a draft.
            TeddVisibilityBadge(if (published) TeddVisibility.Public else TeddVisibility.Draft, label = if (published) "Publiée" else "Brouillon")
            Spacer(Modifier.weight(1f))
            Text(rightText, style = TeddType.monoSm.copy(fontSize = 11.sp), color = TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}


// Lists the visible pieces; falls back to the empty state when the portfolio has none,
// or to a short notice when the current filter matches nothing.
@Composable fun PiecesList(model: PortfolioModel, compact: Boolean, onOpen: (Portfolio_piece) -> Unit) {
    val shown = model.visiblePieces
    // Checking all pieces before the filtered ones separates an empty portfolio from a filter that
    // matches nothing.
    if (model.pieces.isEmpty()) { PortfolioEmpty(model); return }
    if (shown.isEmpty()) {
        Text("Aucune pièce ne correspond.", color = TeddTokens.inkMuted, style = TeddType.caption, modifier = Modifier.padding(TeddSpace.s2))
        return
    }
    // In compact mode cards are bordered and never marked selected. The remember keyed on onOpen
    // and p keeps each card's click lambda stable across recompositions.
    shown.forEach { p ->
        PieceCard(
            p = p, model = model, selected = !compact && p.id == model.selectedPieceId, card = compact,
            onClick = remember(onOpen, p) { { onOpen(p) } },
        )
    }
}


@Composable fun PortfolioEmpty(model: PortfolioModel) {
    // The action assigns a Piece editor with a null argument to model.editor, and that state
    // change is what leads to writing a new piece.
    TeddEmptyState(
        title = "Un portfolio vide",
        body = "Une pièce raconte une réalisation : le contexte, ce que tu as fait, ce que ça a produit, et les compétences que ça démontre. Brouillon d'abord, publiée quand elle est prête.",
        icon = "cards", actionLabel = "Écrire une pièce",
        onAction = remember(model) { { model.editor = PortfolioEditor.Piece(null) } },
    )
}


// Image loader whose Uri requests are fetched over Ktor.
internal fun buildPortfolioImageLoader(ctx: PlatformContext): ImageLoader =
    ImageLoader.Builder(ctx).components { add(KtorNetworkFetcherFactory(), Uri::class) }.build()

// ---------------------------------------------------------------------------
// Header
// ---------------------------------------------------------------------------

private fun selectPieceFilter(model: PortfolioModel, name: String) {
    // valueOf throws IllegalArgumentException when name matches no PieceFilter constant.
    model.pieceFilter = PieceFilter.valueOf(name)
}

private fun updateSearch(model: PortfolioModel, text: String) {
    model.search = text
}

@Composable
private fun pinIcon(p: Portfolio_piece) {
    // A pinned piece gets the dark ink colour and an unpinned one the muted colour, at a larger
    // 16dp size than the card's 13dp pin.
    val pinned = p.pinned == 1L
    TeddIcon(
        "pin",
        size = 16.dp,
        color = if (pinned) TeddTokens.ink else TeddTokens.inkMuted,
    )
}
