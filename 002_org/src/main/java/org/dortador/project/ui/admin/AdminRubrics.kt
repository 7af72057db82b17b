package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * This order sets the cell order in LangPair.
 */
private val SITE_LANGS = listOf("fr", "en")

/**
 * Any other source_kind becomes a top-level page, e.g. lang "fr", slug "about" gives "/fr/about".
 */
fun sitePath(p: ServerPublication): String = when (p.source_kind) {
    "note" -> "/${p.lang}/blog/${p.slug}"
    "portfolio_piece" -> "/${p.lang}/portfolio/${p.slug}"
    else -> "/${p.lang}/${p.slug}"
}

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
            SITE_LANGS.forEach { cell(it, Modifier.fillMaxWidth()) }
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on every cell splits the row's width equally between the languages. It
            // only resolves inside RowScope, so it is passed to each cell.
            SITE_LANGS.forEach { cell(it, Modifier.weight(1f)) }
        }
    }
}
