/*
 * Lays out a PortfolioDoc on A4 pages with PDFBox and the standard Helvetica fonts.
 * writePortfolioPdf drives a PdfWriter through the title, subtitle, date line and each block, then
 * calls finish and saves. Inside the writer a cursor y moves down the page, and the drawing
 * routines call ensure to open a new page when the next piece would cross the bottom limit. Pages
 * are opened lazily, and each page gets its footer when it is closed. Text goes through
 * winAnsiSafe first, so showText only receives characters the font can encode.
 */
package org.dortador.project.portfolio.export

import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

/**
 * INK is used for body text, GRAY for secondary text, LIGHT for rules and empty fills, and ACCENT
 * for top-level headings and URLs.
 */
private val INK = Rgb(0.12f, 0.13f, 0.16f)
private val GRAY = Rgb(0.42f, 0.45f, 0.50f)
private val LIGHT = Rgb(0.91f, 0.92f, 0.94f)
private val ACCENT = Rgb(0.13f, 0.31f, 0.54f)

/** Rend [doc] en PDF dans [target] avec PDFBox. */
fun writePortfolioPdf(doc: PortfolioDoc, target: File) {
    // use closes the document once it has been saved, and also when a block throws.
    PDDocument().use { pdf ->
        val w = PdfWriter(pdf, doc)
        w.title(doc.title)
        // A blank subtitle is skipped, as in the Markdown output.
        doc.subtitle?.takeIf { it.isNotBlank() }?.let { w.paragraph(it, w.italic, 11.0, GRAY) }
        w.small("Généré le ${doc.generatedAt}")
        w.gap(10.0)
        for (b in doc.blocks) w.block(b)
        // finish must run before save, so that the last page gets its footer and its content
        // stream is closed.
        w.finish()
        pdf.save(target)
    }
}

/** Convertit une couleur hexadécimale `#RRGGBB` en [Rgb]. */
private fun hex(h: String): Rgb {
    // The leading '#' is stripped, the rest is parsed as base 16, and each byte is divided by 255.
    // For example, "#FF8000" gives (1.0, 0.502, 0.0). Text that is not hexadecimal makes toLong
    // throw.
    val v = h.trimStart('#').toLong(16)
    return Rgb(((v shr 16) and 0xffL) / 255.0f, ((v shr 8) and 0xffL) / 255.0f, (v and 0xffL) / 255.0f)
}

/**
 * Rend [s] compatible avec l'encodage de [font] : applique une substitution typographique
 * à certains glyphes Unicode usuels. Les autres caractères non encodables sont omis.
 */
fun winAnsiSafe(s: String, font: PDFont): String {
    // The string is walked by code point, so a surrogate pair is handled as one unit. Each code
    // point is appended as its substitute, appended as itself, or dropped.
    val sb = StringBuilder(s.length)
    var i = 0
    while (i < s.length) {
        val cp = s.codePointAt(i)
        val len = Character.charCount(cp)
        val ch = s.substring(i, i + len)
        val replaced = when (cp) {
            0x2192 -> "->"          // → flèche
            0x2022 -> "•"            // • puce
            0x2713, 0x2714 -> "v"    // ✓ / ✔ coche
            0x00A0, 0x202F, 0x2009 -> " " // espaces insécables et fines
            0x2212 -> "-"            // − moins
            0x2190 -> "<-"           // ← flèche gauche
            else -> null
        }
        when {
            // A substitute is used only if the font can encode it. Otherwise the original
            // character is tried, and if that also fails it is dropped.
            replaced != null && encodable(replaced, font) -> sb.append(replaced)
            encodable(ch, font) -> sb.append(ch)
            cp == 0x2192 -> sb.append("->")
            else -> { /* non encodable, non substitué : omis */ }
        }
        i += len
    }
    return sb.toString()
}

/**
 * The cache is keyed by font name plus text, so each font and string pair is tested with encode
 * only once. It is shared by every document rendered in the process.
 */
private val encodableCache = HashMap<String, Boolean>()
private fun encodable(s: String, font: PDFont): Boolean {
    val key = font.name + s
    // encode throws for characters outside the font's encoding, and runCatching turns any
    // exception into false.
    return encodableCache.getOrPut(key) { runCatching { font.encode(s) }.isSuccess }
}


/**
 * Draws a [PortfolioDoc] onto a PDFBox document using the built-in Helvetica
 * family (no bundled font files). Text is sanitised to WinAnsiEncoding first.
 */
private class PdfWriter(
    private val pdf: PDDocument,
    private val doc: PortfolioDoc,
) {
    /**
     * These are the Standard 14 Helvetica faces, so no font file is embedded.
     */
    val regular: PDFont = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    val bold: PDFont = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
    val italic: PDFont = PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE)

    private val pageSize: PDRectangle = PDRectangle.A4
    /**
     * The margin is 56 points on every side, which leaves a text width of about 483 points on A4.
     * The bottom limit sits 18 points above the margin, which keeps body text clear of the footer
     * drawn at margin - 10.
     */
    private val margin = 56.0
    private val width = pageSize.width - 2 * margin
    private val bottom = margin + 18.0

    /**
     * cs is non-null only between newPage and closePage. y is the top of the next line, measured
     * from the page bottom, and pageNo feeds the footer.
     */
    private var page: PDPage? = null
    private var cs: PDPageContentStream? = null
    private var y = 0.0
    private var pageNo = 0

    /**
     * The first access opens a page. newPage always assigns cs, so the !! cannot fail here.
     */
    private val stream: PDPageContentStream
        get() = cs ?: newPage().let { cs!! }

    /**
     * The previous page is closed first, so it gets its footer with the old number. y is then
     * reset to the top margin, about 786 points on A4.
     */
    private fun newPage() {
        closePage()
        pageNo++
        val p = PDPage(pageSize)
        pdf.addPage(p)
        page = p
        cs = PDPageContentStream(pdf, p)
        y = pageSize.height - margin
    }

    /**
     * This does nothing when no stream is open, so finish and a page break before any content do
     * not add a footer twice. The footer shows the title and page number in 8-point gray.
     */
    private fun closePage() {
        val c = cs ?: return
        val footer = winAnsiSafe("${doc.title} · $pageNo", regular)
        text(c, footer, regular, 8.0, GRAY, margin, margin - 10.0)
        c.close()
        cs = null
    }

    fun finish() = closePage()

    /**
     * A new page is opened when none is open, or when height would not fit above the bottom limit.
     */
    private fun ensure(height: Double) {
        if (cs == null || y - height < bottom) newPage()
    }

    /**
     * gap can move y below the bottom limit; the next ensure then moves to a new page.
     */
    fun gap(h: Double) {
        y -= h
    }

    fun title(t: String) {
        wrapped(t, bold, 22.0, INK)
        gap(4.0)
    }

    fun small(t: String) {
        wrapped(t, regular, 8.5, GRAY)
    }

    /** Plain, unstructured text block. */
    fun paragraph(t: String, font: PDFont = regular, size: Double = 10.5, color: Rgb = INK, indent: Double = 0.0) =
        wrapped(t, font, size, color, indent)

    /** Renders Markdown as simplified text: headings, lists, quotes, rules and table rows. */
    private fun degradedMarkdown(md: String) {
        // Consecutive plain lines are joined with spaces into one paragraph. The paragraph is
        // flushed on a blank line, before any structural line, and at the end.
        val para = StringBuilder()
        fun flushParagraph() {
            if (para.isNotBlank()) {
                wrapped(inline(para.toString()), regular, 10.5, INK)
                gap(3.0)
            }
            para.clear()
        }
        for (rawLine in md.lines()) {
            val line = rawLine.trimEnd()
            val trimmed = line.trim()
            when {
                trimmed.isEmpty() -> flushParagraph()
                // The level is the count of leading '#'. For example, "## Foo" becomes 11.5-point
                // bold "Foo", and levels 3 and deeper use 10.5 points.
                trimmed.startsWith("#") -> {
                    flushParagraph()
                    val level = trimmed.takeWhile { it == '#' }.length
                    val size = when (level) { 1 -> 12.5; 2 -> 11.5; else -> 10.5 }
                    gap(4.0)
                    wrapped(inline(trimmed.trimStart('#').trim()), bold, size, INK)
                }
                // Each marker needs a following space, and drop(2) removes both the marker and the
                // space.
                trimmed.startsWith("- ") || trimmed.startsWith("* ") || trimmed.startsWith("• ") -> {
                    flushParagraph()
                    wrapped(inline(trimmed.drop(2)), regular, 10.5, INK, indent = 16.0, firstPrefix = "•")
                }
                // "12) Item" is drawn with the prefix "12." hanging left of an 18-point indent.
                // The text is what follows the first space.
                Regex("^\\d+[.)] ").containsMatchIn(trimmed) -> {
                    flushParagraph()
                    val num = trimmed.takeWhile { it.isDigit() }
                    wrapped(inline(trimmed.substringAfter(' ')), regular, 10.5, INK, indent = 18.0, firstPrefix = "$num.")
                }
                trimmed.startsWith(">") -> {
                    flushParagraph()
                    wrapped(inline(trimmed.trimStart('>').trim()), italic, 10.5, GRAY, indent = 12.0)
                }
                // ensure runs before rule, because rule draws at y without checking space.
                trimmed.startsWith("---") || trimmed.startsWith("***") -> {
                    flushParagraph(); gap(4.0); ensure(6.0); rule(); gap(6.0)
                }
                // Table rows are rendered with inline markup removed, empty cells dropped, and the
                // remaining cells joined with middle dots.
                trimmed.startsWith("|") -> {
                    flushParagraph()
                    // Separator rows such as "|---|:--:|" are skipped.
                    if (!trimmed.matches(Regex("^\\|?[\\s:|-]+\\|?$"))) {
                        val cells = trimmed.trim('|').split('|').map { inline(it.trim()) }.filter { it.isNotEmpty() }
                        wrapped(cells.joinToString("  ·  "), regular, 10.0, INK, indent = 8.0)
                    }
                }
                else -> {
                    // The line is trimmed before it is appended, so indentation inside a paragraph
                    // is lost.
                    if (para.isNotEmpty()) para.append(' ')
                    para.append(trimmed)
                }
            }
        }
        flushParagraph()
    }

    /** Strips inline Markdown markup, keeping link and image targets as plain text. */
    private fun inline(s: String): String =
        s.replace(Regex("!\\[([^\\]]*)]\\(([^)]+)\\)"), "[image $1 : $2]")
            .replace(Regex("\\[([^\\]]+)]\\(([^)]+)\\)"), "$1 ($2)")
            .replace(Regex("\\*\\*([^*]+)\\*\\*"), "$1")
            .replace(Regex("__([^_]+)__"), "$1")
            .replace(Regex("(?<!\\w)[*_]([^*_]+)[*_](?!\\w)"), "$1")
            .replace(Regex("`([^`]+)`"), "$1")

    /**
     * Each block kind adds its own space after itself, so the spacing depends on which kinds are
     * adjacent.
     */
    fun block(b: DocBlock) {
        when (b) {
            is DocBlock.Heading -> {
                val size = when (b.level) {
                    1 -> 16.0; 2 -> 13.0; 3 -> 11.5; else -> 10.5
                }
                gap(if (b.level <= 1) 14.0 else 9.0)
                // A new page is started unless 2.2 times the font size fits. That is 35.2 points
                // for a level-1 heading at 16 points.
                ensure(size * 2.2)
                wrapped(b.text, bold, size, if (b.level <= 1) ACCENT else INK)
                gap(2.0)
            }
            is DocBlock.Paragraph -> {
                wrapped(b.text, regular, 10.5, INK)
                gap(4.0)
            }
            is DocBlock.Markdown -> {
                degradedMarkdown(b.text)
                gap(4.0)
            }
            is DocBlock.Bullets -> {
                b.items.forEach { bullet(it) }
                gap(4.0)
            }
            is DocBlock.KeyValues -> {
                b.pairs.forEach { (k, v) -> keyValue(k, v) }
                gap(4.0)
            }
            is DocBlock.Tags -> {
                tags(b.items, b.tone)
                gap(6.0)
            }
            is DocBlock.LevelBar -> {
                levelBar(b)
                gap(6.0)
            }
            is DocBlock.Links -> {
                b.items.forEach { (l, u) -> link(l, u) }
                gap(4.0)
            }
            is DocBlock.Images -> {
                // Images are not embedded. Each one is listed like a link, labelled "Image" or
                // "Image · caption".
                b.items.forEach { (u, c) -> link(if (c.isBlank()) "Image" else "Image · $c", u) }
                gap(4.0)
            }
            DocBlock.Divider -> {
                ensure(14.0)
                gap(6.0); rule(); gap(8.0)
            }
            // A page break always opens a fresh page, even when the current page is empty.
            DocBlock.PageBreak -> newPage()
        }
    }

    // ---- text primitives ---------------------------------------------------

    private fun text(c: PDPageContentStream, s: String, font: PDFont, size: Double, color: Rgb, x: Double, yy: Double) {
        // This draws a single line with no wrapping. The colour is set as the fill colour inside
        // the text object.
        c.beginText()
        c.setFont(font, size.toFloat())
        c.setNonStrokingColor(color.r, color.g, color.b)
        c.newLineAtOffset(x.toFloat(), yy.toFloat())
        c.showText(s)
        c.endText()
    }

    /**
     * PDFBox widths are in thousandths of the font size. For example, 500 units at 10 points is 5
     * points.
     */
    private fun widthOf(s: String, font: PDFont, size: Double): Double =
        font.getStringWidth(s) / 1000.0 * size

    /** Greedy word-wrap to fit [maxWidth]. */
    private fun lines(s: String, font: PDFont, size: Double, maxWidth: Double): List<String> {
        // Each '\n' forces a line break. An empty segment yields "", which advances one line
        // without drawing. A single word wider than maxWidth sits alone on its line and extends
        // past the margin.
        val out = mutableListOf<String>()
        for (raw in s.split('\n')) {
            val words = raw.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty()) {
                out.add("")
                continue
            }
            var line = ""
            for (word in words) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                if (widthOf(candidate, font, size) <= maxWidth || line.isEmpty()) {
                    line = candidate
                } else {
                    out.add(line)
                    line = word
                }
            }
            if (line.isNotEmpty()) out.add(line)
        }
        return out
    }

    private fun wrapped(
        raw: String,
        font: PDFont,
        size: Double,
        color: Rgb,
        indent: Double = 0.0,
        firstPrefix: String? = null,
        prefixFont: PDFont = font,
    ) {
        val s = winAnsiSafe(raw, font)
        // The line height is 1.38 times the font size, and ensure runs per line, so a long
        // paragraph can continue onto the next page.
        val lh = size * 1.38
        val maxWidth = width - indent
        val lines = lines(s, font, size, maxWidth)
        lines.forEachIndexed { i, line ->
            ensure(lh)
            val c = stream
            if (i == 0 && firstPrefix != null) {
                // The prefix is right-aligned to end 4 points left of the indented text. It is
                // drawn only on the first line.
                text(c, winAnsiSafe(firstPrefix, prefixFont), prefixFont, size, color, margin + indent - widthOf(firstPrefix, prefixFont, size) - 4.0, y - size)
            }
            if (line.isNotEmpty()) text(c, line, font, size, color, margin + indent, y - size)
            y -= lh
        }
    }

    private fun bullet(t: String) {
        // Level rows are formatted as "Label · description": the label is drawn
        // bold in its level colour, the description on a hanging indent.
        val idx = t.indexOf(" · ")
        // A row counts as a level row only when it starts with one of the LEVEL_LABELS immediately
        // followed by " · ". For example, "Autonome · sait déployer" gives the label "Autonome"
        // and the rest "sait déployer".
        val label = LEVEL_LABELS.firstOrNull { t.startsWith(it) && idx == it.length }
        if (label != null) {
            val rest = t.substring(idx + " · ".length)
            val size = 10.5
            val lh = size * 1.38
            val indent = 16.0
            ensure(lh)
            val c = stream
            text(c, "•", regular, size, GRAY, margin + 4.0, y - size)
            val labelSafe = winAnsiSafe(label, bold)
            text(c, labelSafe, bold, size, hex(LEVEL_HEX[LEVEL_LABELS.indexOf(label)]), margin + indent, y - size)
            val labelW = widthOf(labelSafe, bold, size) + 6.0
            // The wrap width is reduced by the label width plus 6 points. Continuation lines
            // return to the plain indent, under the label.
            val restLines = lines(winAnsiSafe(rest, regular), regular, size, width - indent - labelW)
            // y is lowered before each continuation line, not after it, so the decrement after the
            // loop completes the last line.
            restLines.forEachIndexed { i, line ->
                if (i > 0) {
                    y -= lh
                    ensure(lh)
                }
                text(stream, line, regular, size, INK, margin + indent + (if (i == 0) labelW else 0.0), y - size)
            }
            y -= lh
        } else {
            wrapped(t, regular, 10.5, INK, indent = 16.0, firstPrefix = "•")
        }
    }

    private fun keyValue(k: String, v: String) {
        val size = 10.5
        val lh = size * 1.38
        ensure(lh)
        val c = stream
        val key = winAnsiSafe("$k :", bold)
        text(c, key, bold, size, GRAY, margin, y - size)
        // The value is wrapped in the space to the right of the key. Continuation lines keep the
        // same offset.
        val kw = widthOf(key, bold, size) + 6.0
        val vl = lines(winAnsiSafe(v, regular), regular, size, width - kw)
        vl.forEachIndexed { i, line ->
            if (i > 0) {
                y -= lh
                ensure(lh)
            }
            text(stream, line, regular, size, INK, margin + kw, y - size)
        }
        y -= lh
    }

    private fun link(label: String, url: String) {
        val size = 9.5
        val lh = size * 1.4
        // Two lines are reserved so that the label and the first URL line land on the same page.
        // URLs wrap only at whitespace.
        ensure(lh * 2)
        val c = stream
        val l = winAnsiSafe(label, bold)
        text(c, l, bold, size, INK, margin, y - size)
        y -= lh
        val urlLines = lines(winAnsiSafe(url, regular), regular, size, width)
        for (line in urlLines) {
            ensure(lh)
            text(stream, line, regular, size, ACCENT, margin, y - size)
            y -= lh
        }
    }

    /**
     * Tags are drawn as filled chips that flow left to right and wrap onto a new row. With a tone,
     * every chip is filled with that level's colour, clamped to 0..3, and labelled in white;
     * without one, chips are light with dark text.
     */
    private fun tags(items: List<String>, tone: Int?) {
        val size = 9.0
        val padX = 6.0
        val h = 16.0
        var x = margin
        ensure(h + 4.0)
        for (raw in items) {
            val t = winAnsiSafe(raw, regular)
            val tw = widthOf(t, regular, size) + padX * 2
            // The x > margin check keeps a chip wider than the whole line on its own row instead
            // of leaving an empty row.
            if (x + tw > margin + width && x > margin) {
                x = margin
                y -= h + 4.0
                ensure(h + 4.0)
            }
            val c = stream
            val fill = if (tone != null) hex(LEVEL_HEX[tone.coerceIn(0, 3)]) ?: LIGHT else LIGHT
            c.setNonStrokingColor(fill.r, fill.g, fill.b)
            c.addRect(x.toFloat(), (y - h).toFloat(), tw.toFloat(), h.toFloat())
            c.fill()
            // The label baseline sits 4.5 points above the bottom of the chip.
            text(c, t, regular, size, if (tone != null) Rgb(1f, 1f, 1f) else INK, x + padX, y - h + 4.5)
            x += tw + 4.0
        }
        y -= h + 2.0
    }

    /**
     * Segments are drawn from level 3 down to level 0, left to right, each with a width
     * proportional to its count. For example, with a width of about 483 points, [0, 2, 1, 0] gives
     * about 161 points for level 2, then about 322 points for level 1.
     */
    private fun levelBar(b: DocBlock.LevelBar) {
        val h = 8.0
        ensure(h + 24.0)
        val c = stream
        val total = b.distribution.sum()
        var x = margin
        // When there are no counts, one full-width light bar is drawn instead.
        if (total == 0) {
            c.setNonStrokingColor(LIGHT.r, LIGHT.g, LIGHT.b)
            c.addRect(x.toFloat(), (y - h).toFloat(), width.toFloat(), h.toFloat())
            c.fill()
        } else {
            for (i in 3 downTo 0) {
                val n = b.distribution[i]
                if (n == 0) continue
                val segW = width * n / total.toDouble()
                val col = hex(LEVEL_HEX[i])
                c.setNonStrokingColor(col.r, col.g, col.b)
                // Each segment is shortened by 1 point to leave a gap, but is never narrower than
                // 0.5 points.
                c.addRect(x.toFloat(), (y - h).toFloat(), (segW - 1).coerceAtLeast(0.5).toFloat(), h.toFloat())
                c.fill()
                x += segW
            }
        }
        y -= h + 4.0
        // The caption reuses the Markdown summary with its bold markers removed, so both outputs
        // use the same wording.
        val label = PortfolioMarkdown.levelLine(b).replace("**", "")
        wrapped(label, regular, 9.0, GRAY)
    }

    /**
     * The rule is drawn at the current y and does not move y; callers add the gaps around it.
     */
    private fun rule() {
        val c = stream
        c.setStrokingColor(LIGHT.r, LIGHT.g, LIGHT.b)
        c.setLineWidth(0.8f)
        c.moveTo(margin.toFloat(), y.toFloat())
        c.lineTo((margin + width).toFloat(), y.toFloat())
        c.stroke()
    }
}
