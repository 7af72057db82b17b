package org.dortador.project.ui.admin

import com.valriza.db.TeddDatabase
import org.dortador.project.portfolio.PortfolioCodecs

/**
 * Aperçu de la note ou pièce source : titre, corps, et étiquettes ou
 * images et liens ; à défaut, seul le titre de la source est repris.
 */
fun previewSourceDoc(source: LocalSource, db: TeddDatabase?, doc: PreviewDoc): PreviewDoc = when (source.kind) {
    "note" -> db?.noteQueries?.selectAll()?.executeAsList()
        ?.firstOrNull { it.id == source.localId }
        ?.let {
            // Blank or missing titles become "Sans titre"; tags split on commas and are trimmed,
            // with empties dropped, so "a, ,b" gives [a, b].
            doc.copy(
                title = (it.title ?: "").ifBlank { "Sans titre" }, body = it.body,
                tags = (it.tags ?: "").split(',').map { t -> t.trim() }.filter { t -> t.isNotEmpty() },
            )
        }

    "portfolio_piece" -> db?.portfolioPieceQueries?.selectAll()?.executeAsList()
        ?.firstOrNull { it.id == source.localId }
        ?.let {
            // Images become url–caption pairs but links become label–url pairs; a missing subtitle
            // becomes empty.
            doc.copy(
                title = it.title, subtitle = it.subtitle ?: "", body = it.body,
                images = PortfolioCodecs.decodeImages(it.images).map { m -> m.url to m.caption },
                links = PortfolioCodecs.decodeLinks(it.links).map { l -> l.label to l.url },
            )
        }

    else -> null
} ?: doc.copy(title = source.title)
