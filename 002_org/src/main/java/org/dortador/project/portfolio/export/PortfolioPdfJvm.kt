package org.dortador.project.portfolio.export

import java.io.File

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.font.PDFont

private val INK = Rgb(0.12f, 0.13f, 0.16f)
private val GRAY = Rgb(0.42f, 0.45f, 0.50f)
private val LIGHT = Rgb(0.91f, 0.92f, 0.94f)
private val ACCENT = Rgb(0.13f, 0.31f, 0.54f)

/** Rend [doc] en PDF dans [target] avec PDFBox. */
fun writePortfolioPdf(doc: PortfolioDoc, target: File) {
    // use closes the document even when rendering or save throws.
    PDDocument().use { pdf ->
        val w = PdfWriter(pdf, doc)
        w.title(doc.title)
        doc.subtitle?.takeIf { it.isNotBlank() }?.let { w.paragraph(it, w.italic, 11.0, GRAY) }
        w.small("Généré le ${doc.generatedAt}")
        w.gap(10.0)
        for (b in doc.blocks) w.block(b)
        w.finish()
        pdf.save(target)
    }
}

/** Convertit une couleur hexadécimale `#RRGGBB` en [Rgb]. */
private fun hex(h: String): Rgb {
    // Example: "#FF8000" gives (1.0, 0.502, 0.0). Non-hex input throws NumberFormatException.
    val v = h.trimStart('#').toLong(16)
    return Rgb(((v shr 16) and 0xffL) / 255.0f, ((v shr 8) and 0xffL) / 255.0f, (v and 0xffL) / 255.0f)
}

/**
 * Rend [s] compatible avec l'encodage de [font] : applique une substitution typographique
 * à certains glyphes Unicode usuels. Les autres caractères non encodables sont omis.
 */
fun winAnsiSafe(s: String, font: PDFont): String {
    val sb = StringBuilder(s.length)
    var i = 0
    while (i < s.length) {
        // Reading whole code points keeps a surrogate pair together instead of testing two halves.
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
            // A substitute is used only if the font encodes it. Otherwise the original character
            // is tried.
            replaced != null && encodable(replaced, font) -> sb.append(replaced)
            encodable(ch, font) -> sb.append(ch)
            // This "->" is appended without checking that the font can encode it.
            cp == 0x2192 -> sb.append("->")
            else -> { /* non encodable, non substitué : omis */ }
        }
        i += len
    }
    return sb.toString()
}

private val encodableCache = HashMap<String, Boolean>()
private fun encodable(s: String, font: PDFont): Boolean {
    val key = font.name + s
    // font.encode throws on unsupported text, so any failure counts as not encodable.
    return encodableCache.getOrPut(key) { runCatching { font.encode(s) }.isSuccess }
}
