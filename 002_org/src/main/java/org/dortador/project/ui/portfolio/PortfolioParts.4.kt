package org.dortador.project.ui.portfolio

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.network.ktor3.KtorNetworkFetcher
import com.valriza.db.Portfolio_piece
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Image loader whose Uri requests are fetched over Ktor.
internal fun buildPortfolioImageLoader(ctx: PlatformContext): ImageLoader =
    ImageLoader.Builder(ctx).components { add(KtorNetworkFetcher.factory(), Uri::class) }.build()

// ---------------------------------------------------------------------------
// Header
// ---------------------------------------------------------------------------

private fun selectPieceFilter(model: PortfolioModel, name: String) {
    // valueOf is case-sensitive and throws IllegalArgumentException when name matches no
    // PieceFilter constant, so only exact constant names may be passed.
    model.pieceFilter = PieceFilter.valueOf(name)
}

private fun updateSearch(model: PortfolioModel, text: String) {
    model.search = text
}

@Composable
private fun pinIcon(p: Portfolio_piece) {
    // pinned is stored as a Long; only 1 counts as pinned, and any other value gets the muted
    // icon.
    val pinned = p.pinned == 1L
    TeddIcon(
        "pin",
        size = 16.dp,
        color = if (pinned) TeddTokens.ink else TeddTokens.inkMuted,
    )
}
