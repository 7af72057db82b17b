/*
 * Turns a PortfolioDoc into one Markdown string: the title, an optional italic subtitle, an italic
 * generation line, then each block in order followed by a blank line. The output is trimmed and
 * ends with a single newline. The PDF renderer reuses levelLine as the caption under its level
 * bar.
 */
package org.dortador.project.portfolio.export

/** Rendu Markdown pur (aucune dépendance à PDFBox). */
object PortfolioMarkdown {
    fun render(doc: PortfolioDoc): String = buildString {
        appendLine("# ${doc.title}")
        doc.subtitle?.takeIf { it.isNotBlank() }?.let {
            appendLine()
            appendLine("_" + it + "_")
        }
        appendLine()
        appendLine("_Généré le ${doc.generatedAt}_")
        appendLine()
        for (b in doc.blocks) {
            // Heading levels are shifted by one and clamped to 2..6, so a block is never a second
            // top-level title: level 1 gives "##" and level 9 gives "######".
            when (b) {
                is DocBlock.Heading ->
                    appendLine("#".repeat((b.level + 1).coerceIn(2, 6)) + " " + b.text)
                is DocBlock.Paragraph ->
                    appendLine(b.text)
                is DocBlock.Markdown ->
                    appendLine(b.text.trimEnd())
                is DocBlock.Bullets ->
                    b.items.forEach { appendLine("- $it") }
                is DocBlock.KeyValues ->
                    b.pairs.forEach { (k, v) -> appendLine("- **$k** : $v") }
                is DocBlock.Tags ->
                    appendLine(b.items.joinToString(" · ") { "`$it`" })
                is DocBlock.LevelBar ->
                    appendLine(levelLine(b))
                is DocBlock.Links ->
                    b.items.forEach { (label, url) -> appendLine("- [$label]($url)") }
                is DocBlock.Images ->
                    b.items.forEach { (url, caption) -> appendLine("![$caption]($url)") }
                DocBlock.Divider -> appendLine("---")
                DocBlock.PageBreak -> {
                    // Pas de saut de page en Markdown : simple séparateur.
                    appendLine()
                    appendLine("---")
                }
            }
            appendLine()
        }
    }.trimEnd() + "\n"

    /**
     * Example: distribution [0, 2, 1, 0] with aggregate 2 gives "**Niveau : Autonome** · 3
     * critères (2 notions, 1 autonome)". A null or out-of-range aggregate shows "—", and zero
     * counts are left out of the detail.
     */
    internal fun levelLine(b: DocBlock.LevelBar): String {
        val total = b.distribution.sum()
        val agg = b.aggregate?.let { LEVEL_LABELS.getOrNull(it) } ?: "—"
        val detail = b.distribution.toList().mapIndexedNotNull { i, n ->
            if (n > 0) "$n ${LEVEL_LABELS[i].lowercase()}" else null
        }
        return "**Niveau : $agg** · $total critère${if (total > 1) "s" else ""}" +
            (if (detail.isNotEmpty()) " (" + detail.joinToString(", ") + ")" else "")
    }
}
