package org.dortador.project.server

/** A blog article's display fields. */
data class ArticleMeta(
    val subtitle: String,
    val summary: String,
    val cover: String,
    val series: ServerSeries?,
)
