/*
 * Defines the closed set of block kinds a document is built from, so a `when` over DocBlock can
 * cover every kind without an else branch.
 */
package org.dortador.project.portfolio.export

/**
 * Blocks of an exported portfolio document.
 */
sealed interface DocBlock {
    data class Heading(val level: Int, val text: String) : DocBlock
    data class Paragraph(val text: String) : DocBlock
    data class Markdown(val text: String) : DocBlock
    data class Bullets(val items: List<String>) : DocBlock
    data class KeyValues(val pairs: List<Pair<String, String>>) : DocBlock
    data class Tags(val items: List<String>, val tone: Int? = null) : DocBlock
    /**
     * The generated equals compares distribution by array identity, because IntArray equality is
     * reference equality.
     */
    data class LevelBar(val distribution: IntArray, val aggregate: Int?) : DocBlock
    data class Links(val items: List<Pair<String, String>>) : DocBlock
    data class Images(val items: List<Pair<String, String>>) : DocBlock
    data object Divider : DocBlock
    data object PageBreak : DocBlock
}
