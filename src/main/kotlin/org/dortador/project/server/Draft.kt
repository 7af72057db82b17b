package org.dortador.project.server

/**
 * One editable draft. The content is kept raw.
 *
 * @property id       the draft id, or null for an unsaved new one.
 * @property kind     the kind of publication.
 * @property slug     the slug this locale shares.
 * @property lang     the locale tag.
 * @property title    the title.
 * @property body     the raw content body.
 * @property published whether this locale is currently published.
 * @property translationOf the source locale's slug if this draft is a linked translation, else null.
 * @property subtitle the short one-line tagline (empty if unset).
 * @property summary  the description (empty if unset).
 * @property tags     the tag set (empty if unset).
 * @property series   its series membership (null = stand-alone).
 * @property dateStart the period start (empty when unset).
 * @property dateEnd   the period end (empty when unset).
 * @property links    external links as ordered pairs.
 * @property images   image metadata as ordered pairs.
 * @property presentation the publication's visual presentation.
 */
data class Draft(
    val id: String?,
    val kind: String,
    val slug: String,
    val lang: String,
    val title: String,
    val body: String,
    val published: Boolean,
    val translationOf: String? = null,
    val subtitle: String = "",
    val summary: String = "",
    val tags: List<String> = emptyList(),
    val series: ServerSeries? = null,
    val dateStart: String = "",
    val dateEnd: String = "",
    val links: List<Pair<String, String>> = emptyList(),
    val images: List<Pair<String, String>> = emptyList(),
    val presentation: Presentation = Presentation(),
)
