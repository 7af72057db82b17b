package org.dortador.project.sync

/**
 * Mappe [Long] <-> texte TRIABLE. Signe d'abord (p = positif, n = négatif), complété
 * à 12 chiffres : l'ordre textuel lexicographique reste l'ordre numérique.
 * Les valeurs hors de [-MAX, MAX] sont ramenées dans cet intervalle.
 */
object Positions {
    private const val MAX = 999_999_999_999L
    private val SHAPE = Regex("^[np]\\d{12}$")

    fun encode(orderIndex: Long): String {
        val v = orderIndex.coerceIn(-MAX, MAX)
        return if (v >= 0L) {
            "p" + v.toString().padStart(12, '0')
        } else {
            "n${(MAX + v).toString().padStart(12, '0')}"
        }
    }

    /** Inverse de [encode] ; renvoie 0 pour un texte absent ou mal formé. */
    fun decode(position: String?): Long {
        val s = position ?: return 0L
        if (!SHAPE.matches(s)) return 0L
        val n = s.substring(1).toLong()
        return if (s[0] == 'p') n else n - MAX
    }
}
