package org.dortador.project.ui.admin

/** Une série connue : titre par langue + dernier n° d'épisode attribué, indexée par sa clé. */
data class KnownSeries(
    val key: String,
    val titles: Map<String, String>,
    val lastEpisode: Map<String, Int>,
)
