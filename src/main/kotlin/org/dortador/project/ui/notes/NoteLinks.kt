package org.dortador.project.ui.notes

/**
 * Liens entre notes `[[titre]]` : clé de comparaison des titres, mentions dans un
 * corps (rétroliens) et saisie d'un lien en cours dans l'éditeur.
 */
object NoteLinks {
    private val link = Regex("""\[\[([^\[\]\n]+)]]""")

    /** Clé de comparaison d'un titre : espaces resserrés, casse ignorée. */
    fun key(title: String): String = title.trim().replace(Regex("\\s+"), " ").lowercase()

    /** Les titres liés dans [body], dans l'ordre, sans doublon de clé. */
    fun targets(body: String): List<String> =
        link.findAll(body).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }
            .distinctBy(::key).toList()

    /** Vrai si [body] contient un lien vers [title]. */
    fun mentions(body: String, title: String): Boolean {
        val k = key(title)
        if (k.isEmpty()) return false
        return link.findAll(body).any { key(it.groupValues[1]) == k }
    }

    /**
     * Le titre en cours de saisie juste avant [caret] : le texte après un `[[` ouvert
     * sur la même ligne et pas encore fermé ; null hors d'un lien.
     */
    fun typedQuery(text: String, caret: Int): String? {
        val c = caret.coerceIn(0, text.length)
        val lineStart = text.lastIndexOf('\n', c - 1) + 1
        val open = text.lastIndexOf("[[", c - 1)
        if (open < lineStart || open + 2 > c) return null
        val typed = text.substring(open + 2, c)
        if (typed.contains("]") || typed.contains("[")) return null
        return typed
    }

    /** Termine le lien en cours avant [caret] par `[[title]]`, le curseur après. */
    internal fun complete(text: String, caret: Int, title: String): MdEdit {
        val c = caret.coerceIn(0, text.length)
        val open = text.lastIndexOf("[[", c - 1)
        if (open < 0) return MdEdit(text, c)
        // A closing "]]" typed ahead of the caret is absorbed.
        val rest = text.substring(c).let { if (it.startsWith("]]")) it.substring(2) else it }
        val head = text.substring(0, open) + "[[" + title.trim() + "]]"
        return MdEdit(head + rest, head.length)
    }
}
