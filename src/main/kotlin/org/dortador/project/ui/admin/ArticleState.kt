/*
 * Holds an article editor's fields as Compose state and turns them into an ArticleMeta; seriesKey
 * chooses between no series, a new series keyed by slugify of its title, or a known key, and valid
 * checks the series fields.
 */
package org.dortador.project.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.dortador.project.server.ArticleMeta
import org.dortador.project.server.ServerSeries

/**
 * État local d'un éditeur d'article : métadonnées +
 * rattachement à une série.
 */
class ArticleState(
    subtitle: String, summary: String, cover: String,
    seriesKey: String?, seriesTitle: String, episode: String,
    val known: List<KnownSeries>,
) {
    var subtitle by mutableStateOf(subtitle)
    var summary by mutableStateOf(summary)
    var cover by mutableStateOf(cover)
    /** `null` = sans série ; [NEW_SERIES] = nouvelle série ; sinon la clé d'une série connue. */
    var seriesKey by mutableStateOf(seriesKey)
    var seriesTitle by mutableStateOf(seriesTitle)
    var episode by mutableStateOf(episode)

    private val inSeries get() = seriesKey != null
    /**
     * For NEW_SERIES the key is derived from seriesTitle; otherwise it is the stored key, or ""
     * when there is no series.
     */
    private fun key(): String = if (seriesKey == NEW_SERIES) slugify(seriesTitle) else (seriesKey ?: "")
    /**
     * True outside a series; inside one it needs a non-blank title, an episode parsing to 1..99
     * (so "0" or "abc" fail) and a non-empty slugified key.
     */
    val valid: Boolean
        get() = !inSeries || (seriesTitle.isNotBlank() && episode.toIntOrNull() in 1..99 && slugify(key()).isNotEmpty())

    /**
     * meta() does not check valid: an unparsable episode becomes 1.
     */
    fun meta(): ArticleMeta = ArticleMeta(
        subtitle = subtitle.trim(),
        summary = summary.trim(),
        cover = cover.trim(),
        series = if (!inSeries) null else ServerSeries(
            key = key(),
            title = seriesTitle.trim(),
            episode = episode.toIntOrNull() ?: 1,
        ),
    )

    companion object {
        // Sentinel value for seriesKey that selects a new series.
        const val NEW_SERIES = "+nouvelle"
    }
}
