/*
 * Turns competence and portfolio-piece rows into PortfolioDoc values, each an ordered list of
 * DocBlock entries. buildRecueil and buildPortfolio each build a separate document from rows plus
 * lookups the caller supplies (skillInfo, projectNames, stepTitles). buildAll then joins two
 * finished documents under one title, using shift to push their headings one level down. The
 * private and internal helpers format focus hours, epoch-millis dates and start/end periods into
 * the text those blocks carry. The object keeps no state between calls, and each build method
 * fills its own block list.
 */
package org.dortador.project.portfolio.export

import com.valriza.db.Competence
import com.valriza.db.Competence_criterion
import com.valriza.db.Competence_family
import com.valriza.db.Portfolio_piece
import com.valriza.db.Portfolio_piece_competence
import org.dortador.project.db.civilFromDays
import org.dortador.project.portfolio.CompetenceLevel
import org.dortador.project.portfolio.PieceImage
import org.dortador.project.portfolio.PieceLink
import org.dortador.project.portfolio.PortfolioCodecs
import org.dortador.project.portfolio.aggregateLevel
import org.dortador.project.portfolio.levelDistribution
import kotlin.math.roundToInt

/**
 * Builder turning domain data into [PortfolioDoc] documents.
 * The caller gathers rows and resolves cross-domain labels (skill hours, path steps, project names),
 * then hands them here.
 */
object PortfolioDocumentBuilder {

    /**
     * The "Recueil de compétences" document: the evaluation reference, by family, with every
     * criterion, its level, and the linked skill's focus hours / progression tier.
     */
    fun buildRecueil(
        families: List<Competence_family>,
        competences: List<Competence>,
        criteria: List<Competence_criterion>,
        skillInfo: (skillId: String) -> SkillDocInfo?,
        generatedAt: String,
    ): PortfolioDoc {
        val blocks = mutableListOf<DocBlock>()
        // Both groupings are built once, so each family and competence looks up its children with
        // a map read instead of scanning the lists; ids with no entry fall back to orEmpty.
        val competencesByFamily = competences.groupBy { it.family_id }
        val criteriaByCompetence = criteria.groupBy { it.competence_id }

        // Families sort by order_index, and ties sort alphabetically by name; competences follow
        // the same rule below.
        val sortedFamilies = families.sortedWith(compareBy({ it.order_index }, { it.name }))
        // With no families, this placeholder is the only block, because the loop below adds
        // nothing.
        if (sortedFamilies.isEmpty()) {
            blocks += DocBlock.Paragraph("Aucune famille de compétences pour l'instant.")
        }

        sortedFamilies.forEach { family ->
            blocks += DocBlock.Heading(1, family.name)
            // A null or blank description adds no paragraph.
            family.description?.takeIf { it.isNotBlank() }?.let { blocks += DocBlock.Paragraph(it) }

            val familyCompetences = competencesByFamily[family.id].orEmpty()
                .sortedWith(compareBy({ it.order_index }, { it.name }))
            if (familyCompetences.isEmpty()) {
                blocks += DocBlock.Paragraph("Aucune compétence dans cette famille.")
            }

            familyCompetences.forEach { competence ->
                blocks += DocBlock.Heading(2, competence.name)
                competence.description?.takeIf { it.isNotBlank() }?.let { blocks += DocBlock.Paragraph(it) }

                val info = competence.skill_id?.let(skillInfo)
                // skillInfo is only called when skill_id is set, and a KeyValues block is added
                // only if at least one field is present, so it is never empty.
                if (info != null && (info.hours != null || info.tierLabel != null)) {
                    val pairs = mutableListOf<Pair<String, String>>()
                    info.hours?.let { pairs += "Temps de focus" to fmtHours(it) }
                    info.tierLabel?.let { pairs += "Palier" to it }
                    blocks += DocBlock.KeyValues(pairs)
                }

                // sortedBy is stable, so criteria with equal order_index keep their input order.
                val crits = criteriaByCompetence[competence.id].orEmpty().sortedBy { it.order_index }
                if (crits.isEmpty()) {
                    blocks += DocBlock.Paragraph("Aucun critère défini.")
                    // Skips to the next competence, so a competence without criteria gets no
                    // LevelBar and no bullet list.
                    return@forEach
                }

                val levels = crits.map { it.level }
                // aggregateLevel may return null, and then the LevelBar gets a null aggregate.
                val aggregate = aggregateLevel(levels)
                blocks += DocBlock.LevelBar(levelDistribution(levels), aggregate?.value)

                val bullets = crits.map { crit ->
                    buildString {
                        // Each bullet reads "level label · criterion label", then an optional " —
                        // description", " (évalué le YYYY-MM-DD)" and " · note".
                        append(CompetenceLevel.of(crit.level).label).append(" · ").append(crit.label)
                        crit.description?.takeIf { it.isNotBlank() }?.let { append(" — ").append(it) }
                        crit.evaluated_at?.let { append(" (évalué le ").append(isoFromMillis(it)).append(")") }
                        crit.evaluation_note?.takeIf { it.isNotBlank() }?.let { append(" · ").append(it) }
                    }
                }
                blocks += DocBlock.Bullets(bullets)
            }
        }
        return PortfolioDoc("Recueil de compétences", null, generatedAt, blocks)
    }

    /**
     * The "Portfolio" document: one section per piece (pinned/order first), with body, attached
     * links + images, and the claimed competences.
     */
    fun buildPortfolio(
        pieces: List<Portfolio_piece>,
        links: List<Portfolio_piece_competence>,
        competences: List<Competence>,
        criteria: List<Competence_criterion>,
        projectNames: Map<String, String>,
        stepTitles: Map<String, String>,
        includeDrafts: Boolean,
        generatedAt: String,
    ): PortfolioDoc {
        val blocks = mutableListOf<DocBlock>()
        val competencesById = competences.associateBy { it.id }
        val criteriaById = criteria.associateBy { it.id }
        val linksByPiece = links.groupBy { it.piece_id }

        // Unless includeDrafts is set, any status other than exactly "published" is left out.
        // Pinned pieces come first, then ascending order_index, then the most recently updated.
        val selected = pieces
            .filter { includeDrafts || it.status == "published" }
            .sortedWith(compareByDescending<Portfolio_piece> { it.pinned }.thenBy { it.order_index }.thenByDescending { it.updated_at })

        if (selected.isEmpty()) {
            blocks += DocBlock.Paragraph(if (includeDrafts) "Aucune pièce." else "Aucune pièce publiée.")
        }

        selected.forEachIndexed { index, piece ->
            if (index > 0) blocks += DocBlock.Divider
            blocks += DocBlock.Heading(1, piece.title)
            piece.subtitle?.takeIf { it.isNotBlank() }?.let { blocks += DocBlock.Paragraph(it) }

            val meta = mutableListOf<Pair<String, String>>()
            period(piece.date_start, piece.date_end)?.let { meta += "Période" to it }
            // The project row appears only when the id is set and found in projectNames; unknown
            // ids are silently skipped.
            piece.project_id?.let { projectNames[it] }?.let { meta += "Projet" to it }
            piece.step_id?.let { stepTitles[it] }?.let { meta += "Étape de parcours" to it }
            // Any status other than "published" is shown as a draft, which can only happen when
            // includeDrafts is true.
            if (piece.status != "published") meta += "Statut" to "Brouillon"
            if (meta.isNotEmpty()) blocks += DocBlock.KeyValues(meta)

            if (piece.body.isNotBlank()) blocks += DocBlock.Markdown(piece.body)

            val pieceLinks = PortfolioCodecs.decodeLinks(piece.links)
            if (pieceLinks.isNotEmpty()) {
                // A blank link label falls back to the URL, so the visible text is never empty.
                blocks += DocBlock.Links(pieceLinks.map { (it.label.ifBlank { it.url }) to it.url })
            }
            val pieceImages = PortfolioCodecs.decodeImages(piece.images)
            if (pieceImages.isNotEmpty()) {
                blocks += DocBlock.Images(pieceImages.map { it.url to it.caption })
            }

            // Inside one piece's group, piece_id is the same for every link, so deduplication
            // works on competence plus criterion; the sort then uses each link's order_index.
            val pieceCompetenceLinks = linksByPiece[piece.id].orEmpty()
                .distinctBy { Triple(it.piece_id, it.competence_id, it.criterion_id) }
                .sortedBy { it.order_index }
            val tags = pieceCompetenceLinks.mapNotNull { link ->
                val competence = competencesById[link.competence_id] ?: return@mapNotNull null
                val criterion = link.criterion_id?.let { criteriaById[it] }
                buildString {
                    append(competence.name)
                    if (criterion != null) append(" · ").append(criterion.label)
                    link.note?.takeIf { it.isNotBlank() }?.let { append(" (").append(it).append(")") }
                }
            }
            if (tags.isNotEmpty()) {
                blocks += DocBlock.Paragraph("Compétences démontrées")
                blocks += DocBlock.Tags(tags)
            }
        }
        return PortfolioDoc("Portfolio", null, generatedAt, blocks)
    }

    /** Portfolio followed by the compétence recueil, in one document. */
    fun buildAll(recueil: PortfolioDoc, portfolio: PortfolioDoc, generatedAt: String): PortfolioDoc {
        val blocks = mutableListOf<DocBlock>()
        blocks += DocBlock.Heading(1, portfolio.title)
        // Shifting turns portfolio piece titles (level 1) into level 2, under the new level-1
        // section heading.
        for (b in portfolio.blocks) blocks += shift(b)
        // Puts the recueil on its own page after the portfolio.
        blocks += DocBlock.PageBreak
        blocks += DocBlock.Heading(1, recueil.title)
        for (b in recueil.blocks) blocks += shift(b)
        return PortfolioDoc("Portfolio & recueil de compétences", null, generatedAt, blocks)
    }

    /** Demote a heading one level, capped at level 4, to nest a sub-document under the combined title. */
    private fun shift(block: DocBlock): DocBlock = when (block) {
        is DocBlock.Heading -> block.copy(level = (block.level + 1).coerceAtMost(4))
        else -> block
    }

    /**
     * From 10 hours up, it rounds to whole hours (12.6 → "13 h"). Below that, it keeps one
     * decimal: 2.35 × 10 = 23.5 rounds to 24, and 24 / 10.0 gives "2.4 h". A whole value like 3.0
     * first becomes "3.0 h", and the replace turns it into "3 h".
     */
    internal fun fmtHours(hours: Double): String = when {
        hours >= 10.0 -> "${hours.roundToInt()} h"
        else -> "${(hours * 10).roundToInt() / 10.0} h".replace(".0 h", " h")
    }

    /** Epoch millis → YYYY-MM-DD. */
    internal fun isoFromMillis(millis: Long): String {
        // Dividing by 86,400,000 ms per day gives a whole day count, and civilFromDays turns it
        // into the three values taken apart here as year, month and day.
        val (y, m, d) = civilFromDays((millis / 86_400_000L).toInt())
        // Zero-padding keeps the fixed width, e.g. month 3 becomes "03" and day 7 becomes "07".
        return "${y.toString().padStart(4, '0')}-${m.toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
    }

    /**
     * Both ends give "start → end", only a start gives "depuis start", and only an end gives
     * "jusqu'au end". When both are null or blank, it returns null and no Période row is added.
     */
    private fun period(start: String?, end: String?): String? = when {
        !start.isNullOrBlank() && !end.isNullOrBlank() -> "$start → $end"
        !start.isNullOrBlank() -> "depuis $start"
        !end.isNullOrBlank() -> "jusqu'au $end"
        else -> null
    }
}
