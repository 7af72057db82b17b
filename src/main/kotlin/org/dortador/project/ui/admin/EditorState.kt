/*
 * Holds one publication draft as Compose observable state: the UI writes the mutable fields, and
 * the derived values (word count, validity, checklist, path, fingerprint) are recomputed from them
 * on each read. `of` fills a new instance from a ServerPublication and its content JSON, then
 * stores the current fingerprint as the saved baseline. `draft` turns the fields back into a
 * Draft, and `copyForLang` clones the draft into another language. `dirty` stays true until
 * savedFingerprint is set again to the current fingerprint.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject
import org.dortador.project.server.AboutExtras
import org.dortador.project.server.Draft
import org.dortador.project.server.HomeExtras
import org.dortador.project.server.Presentation
import org.dortador.project.server.ServerPublication
import org.dortador.project.server.ServerSeries

// ─────────────────────────────────────────────────────────────────────────────
//  Brouillon textuel de publication. Champs section & portfolio.
// ─────────────────────────────────────────────────────────────────────────────

class EditorState(
    id: String?,
    val kind: String,
    val lang: String,
    val role: String?,
    val translationOf: String?,
    val known: List<KnownSeries>,
    initialTitle: String = "",
    initialBody: String = "",
    online: Boolean = false,
) {
    /**
     * Null for an instance made by copyForLang; draft passes it through unchanged.
     */
    var id by mutableStateOf(id)
    var title by mutableStateOf(initialTitle)
    var slug by mutableStateOf("")
    var slugEdited by mutableStateOf(false)
    var subtitle by mutableStateOf("")
    var summary by mutableStateOf("")
    /** État du champ de texte, propriété du brouillon. */
    val body = TextFieldState(initialBody)
    var tags by mutableStateOf("")
    var cover by mutableStateOf("")
    var coverAlt by mutableStateOf("")
    var seoTitle by mutableStateOf("")
    var seoDescription by mutableStateOf("")

    /** `null` hors série ; valeur réservée à « nouvelle série ». */
    var seriesKey: String? by mutableStateOf(null)
    var seriesTitle by mutableStateOf("")
    /**
     * Kept as raw text; seriesValid accepts it only if it parses to 1..99, so "0", "100" or "abc"
     * make the series invalid.
     */
    var episode by mutableStateOf("")
    var dateStart by mutableStateOf("")
    var dateEnd by mutableStateOf("")

    /**
     * One link per line, in the form "label | url", parsed by linkList.
     */
    var links by mutableStateOf("")
    /**
     * Pairs of (url, caption); draft drops entries whose url is blank.
     */
    val images = mutableStateListOf<Pair<String, String>>()
    var stats by mutableStateOf("")

    // Champs propres à l’accueil et à la page « à propos ».
    val home = HomeState(HomeExtras())
    internal val about = AboutState(AboutExtras())

    var online by mutableStateOf(online)
    /**
     * Filled from published_at_ms by `of`; previewDoc sends 0 while it is null.
     */
    var savedAtMs: Long? by mutableStateOf(null)
    /** `null` avant le premier enregistrement : tout est à écrire. */
    var savedFingerprint: String? by mutableStateOf(null)
    var saving by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var confirmDelete by mutableStateOf(false)
    var confirmPublish by mutableStateOf(false)
    var confirmWithdraw by mutableStateOf(false)

    /**
     * Leading whitespace yields an empty first piece, which the isNotBlank filter removes; an
     * empty body counts 0.
     */
    val words: Int get() = body.text.split(Regex("\\s+")).count { it.isNotBlank() }
    /**
     * Integer division, floored at 1: 439 words give 1 minute, 440 give 2, and an empty body still
     * shows 1.
     */
    val readingMinutes: Int get() = (words / 220).coerceAtLeast(1)

    // L’absence de série est un état valide.
    private val inSeries get() = seriesKey != null

    /**
     * The reserved "+nouvelle" key derives the series key from the typed title; an existing key is
     * used as is. The delegated var cannot be smart-cast, hence the `!!`.
     */
    private fun seriesKeyValue(): String = when (seriesKey) {
        "+nouvelle" -> slugify(seriesTitle)
        null -> ""
        else -> seriesKey!!
    }

    /**
     * Outside a series this is always true. Inside one it needs a non-blank title, an episode in
     * 1..99 (a null from toIntOrNull fails the range test) and a non-empty key.
     */
    val seriesValid
        get() = !inSeries ||
            (seriesTitle.isNotBlank() && episode.toIntOrNull() in 1..99 && seriesKeyValue().isNotEmpty())

    /**
     * Returns null when outside a series or when invalid, so draft then sends no series at all.
     */
    fun series() = if (inSeries && seriesValid) {
        ServerSeries(seriesKeyValue(), seriesTitle.trim(), episode.toIntOrNull() ?: 1)
    } else null

    /**
     * Splits on commas and newlines, trims, strips one leading '#', drops empties and keeps the
     * first 12: "#a, b\n\nc" gives [a, b, c]. Duplicates are kept.
     */
    fun tagList() = tags.split(',', '\n').map { it.trim().removePrefix("#") }
        .filter { it.isNotEmpty() }.take(12)

    /**
     * The last '|' separates label from URL. A line with no '|' is taken entirely as the URL, and
     * its label becomes the host part: scheme removed, cut at the first '/'. "Doc |" has an empty
     * URL and is dropped. At most 8 links are kept.
     */
    fun linkList(): List<Pair<String, String>> = links.lines().mapNotNull { line ->
        val url = line.substringAfterLast('|').trim()
        val label = if (line.contains('|')) line.substringBeforeLast('|').trim() else ""
        if (url.isEmpty()) null else label.ifEmpty {
            url.removePrefix("https://").removePrefix("http://").substringBefore('/')
        } to url
    }.take(8)

    /** Empreinte de la fiche, comparée à la dernière version enregistrée
     *  pour repérer les changements non enregistrés. */
    fun fingerprint(): String = listOf(
        title, slug, subtitle, summary, body.text.toString(), tags, cover, coverAlt,
        seoTitle, seoDescription, seriesKey ?: "", seriesTitle, episode,
        dateStart, dateEnd, links,
        images.joinToString("|") { "${it.first}=${it.second}" }, stats,
        home.appLead, home.appPoints, home.ctaTitle, home.ctaBody, home.ctaButton,
        about.email, about.phone, about.links,
    ).joinToString("\u0000")

    /** Vrai si la fiche diffère de la dernière version enregistrée. */
    val dirty get() = savedFingerprint != fingerprint()

    /**
     * Gates saving on a title, a slug that still yields text after slugify, and a valid series.
     * The checklist's warnings do not affect it.
     */
    val ready get() = title.isNotBlank() && slugify(slug).isNotEmpty() && seriesValid

    /**
     * Fields are trimmed here, while the raw text stays in the editor.
     */
    fun presentation() = Presentation(
        cover.trim(), coverAlt.trim(), seoTitle.trim(), seoDescription.trim(),
    )

    /**
     * The slug goes through slugify, so the stored slug can differ from what was typed. Whether it
     * is published comes from the caller.
     */
    fun draft(published: Boolean) = Draft(
        id = id,
        kind = kind, slug = slugify(slug), lang = lang, title = title.trim(),
        body = body.text.toString(), published = published,
        translationOf = translationOf, subtitle = subtitle.trim(), summary = summary.trim(),
        tags = tagList(), series = series(), dateStart = dateStart.trim(),
        dateEnd = dateEnd.trim(), links = linkList(), images = images.filter { it.first.isNotBlank() },
        presentation = presentation(),
    )

    /**
     * Each entry is (label, state, optional hint), built in display order.
     */
    fun checklist(): List<Triple<String, CheckState, String?>> {
        val out = mutableListOf<Triple<String, CheckState, String?>>()
        // Pages need only a title. Other kinds also need a subtitle to be Done, and a title
        // without a subtitle is Optional.
        out += Triple(if (isPiece) "Titre et sous-titre" else "Titre et chapeau",
            when {
                title.isNotBlank() && (isPage || subtitle.isNotBlank()) -> CheckState.Done
                title.isBlank() -> CheckState.Missing
                else -> CheckState.Optional
            }, null)
        out += Triple("Un texte", if (words > 0) CheckState.Done else CheckState.Missing, null)
        out += Triple("Une adresse sur le site",
            if (slugify(slug).isNotEmpty()) CheckState.Done else CheckState.Missing, null)
        // Pages skip the cover row. No cover is Optional; a cover without alt text is Warn and
        // carries a hint.
        if (!isPage) out += Triple(
            "Couverture et son texte alternatif",
            when {
                cover.isBlank() -> CheckState.Optional
                coverAlt.isBlank() -> CheckState.Warn
                else -> CheckState.Done
            },
            if (cover.isNotBlank() && coverAlt.isBlank()) "Décris l'image" else null,
        )
        if (isArticle) out += Triple("Un résumé pour le catalogue",
            if (summary.isNotBlank()) CheckState.Done else CheckState.Warn, null)
        // Either the SEO description or the summary satisfies this row.
        out += Triple("Description pour les moteurs",
            if (seoDescription.isBlank() && summary.isBlank()) CheckState.Warn else CheckState.Done, null)
        // Une traduction reste facultative.
        out += Triple("Version " + if (lang == "en") "française" else "anglaise", CheckState.Optional, null)
        return out
    }

    /**
     * "adresse" stands in for an empty slug. Stats are parsed only for pages, and an unsaved draft
     * shows 0 as its time.
     */
    fun previewDoc() = PreviewDoc(
        kind, lang, slugify(slug).ifEmpty { "adresse" }, title, body.text.toString(),
        subtitle, summary, cover.trim(), images.toList(), linkList(),
        if (isPage) parseStats(stats) else emptyList(), tagList(), series(), role,
        savedAtMs ?: 0L, online, true,
    )

    /** Nouvelle version d’une section dans une autre langue, rattachée à l’original. */
    fun copyForLang(lang: String, translationOf: String) = EditorState(
        id = null, kind = kind, lang = lang, role = role,
        translationOf = translationOf, known = known,
        initialTitle = title, initialBody = body.text.toString(),
    ).also {
        // `lang` here is the parameter, not the property. Home and about pages get fixed slugs per
        // language; other kinds slugify the copied title.
        it.slug = when (it.role) {
            "home" -> if (lang == "en") "home" else "accueil"
            "about" -> if (lang == "en") "about" else "a-propos"
            else -> slugify(title)
        }
        // Only role pages are marked as having a user-set slug.
        it.slugEdited = it.role != null
        it.subtitle = subtitle; it.summary = summary; it.tags = tags
        it.cover = cover; it.coverAlt = coverAlt
        // A pending new series is not carried over, so the copy has no series. The episode is
        // still copied.
        it.seriesKey = seriesKey.takeIf { k -> k != "+nouvelle" }; it.episode = episode
        // The title is taken from the known series in the target language. If there is none it
        // stays empty, and seriesValid then fails until it is filled. SEO fields are not copied,
        // and savedFingerprint stays null, so the copy starts dirty.
        it.seriesTitle = known.firstOrNull { s -> s.key == it.seriesKey }?.titles?.get(lang) ?: ""
        it.dateStart = dateStart; it.dateEnd = dateEnd; it.links = links
        it.images.addAll(images); it.stats = stats
        it.home.appLead = home.appLead; it.home.appPoints = home.appPoints
        it.home.ctaTitle = home.ctaTitle; it.home.ctaBody = home.ctaBody
        it.home.ctaButton = home.ctaButton
        it.about.email = about.email; it.about.phone = about.phone
        it.about.links = about.links
    }

    val isPage get() = kind == "page"
    val isArticle get() = kind == "note"
    val isPiece get() = kind == "portfolio_piece"
    /**
     * Articles and pieces get a section prefix. Home and about pages ignore the slug and use fixed
     * paths.
     */
    val path get() = when {
        isArticle -> "/$lang/blog/" + slugify(slug)
        isPiece -> "/$lang/portfolio/" + slugify(slug)
        role == "home" -> "/$lang/"
        role == "about" -> "/$lang/" + if (lang == "en") "about/" else "a-propos/"
        else -> "/$lang/" + slugify(slug)
    }

    companion object {
        fun of(p: ServerPublication, known: List<KnownSeries>): EditorState {
            // Missing content is read as an empty object, so every field below falls back to its
            // empty reading.
            val c = p.content ?: JsonObject(emptyMap())
            // The publication's own series wins. Otherwise a content "series" object with a
            // non-empty key is used, and a missing or unparsable episode becomes 1.
            val series = p.series ?: run {
                val k = (c["series"] as? JsonObject)
                k?.let { s -> s.text("key").takeIf(String::isNotEmpty)
                    ?.let { ServerSeries(it, s.text("title"), s.text("episode").toIntOrNull() ?: 1) } }
            }
            return EditorState(
                id = p.id, kind = p.source_kind, lang = p.lang,
                role = p.role ?: c.text("role").takeIf(String::isNotBlank),
                translationOf = null, known = known,
                initialTitle = p.title, initialBody = c.text("body"), online = p.online,
            ).also {
                // A loaded slug counts as user-set.
                it.slug = p.slug; it.slugEdited = true
                it.subtitle = c.text("subtitle"); it.summary = c.text("summary")
                it.tags = c.strings("tags").joinToString(", ")
                it.cover = c.text("cover"); it.coverAlt = c.text("cover_alt")
                it.seoTitle = c.text("seo_title"); it.seoDescription = c.text("seo_description")
                it.seriesKey = series?.key; it.seriesTitle = series?.title ?: ""
                it.episode = series?.episode?.toString() ?: ""
                it.dateStart = c.text("date_start"); it.dateEnd = c.text("date_end")
                // Rebuilds the "label | url" lines that linkList parses. An empty label gives " |
                // url", which linkList turns back into a label taken from the host.
                it.links = c.objects("links").map { l -> l.text("label") to l.text("url") }
                    .filter { (_, u) -> u.isNotBlank() }
                    .joinToString("\n") { (l, u) -> "$l | $u" }
                // Images without a URL are dropped before they reach the editor.
                it.images.addAll(c.objects("images").map { o -> o.text("url") to o.text("caption") }
                    .filter { (u, _) -> u.isNotBlank() })
                it.stats = statLines(p)
                val h = homeExtrasOf(p)
                it.home.appLead = h.app_lead
                // One point per line; the empty lines this may contain still enter the
                // fingerprint.
                it.home.appPoints = h.app_points.joinToString("\n")
                it.home.ctaTitle = h.cta_title; it.home.ctaBody = h.cta_body
                it.home.ctaButton = h.cta_button
                val a = aboutExtrasOf(p)
                it.about.email = a.email; it.about.phone = a.phone
                it.about.links = a.links.joinToString("\n") { l -> "${l.label} | ${l.url}" }
                // Un chargement n’est pas une modification : le suivi part de cet état.
                it.savedFingerprint = it.fingerprint()
                it.savedAtMs = p.published_at_ms
            }
        }
    }
}
