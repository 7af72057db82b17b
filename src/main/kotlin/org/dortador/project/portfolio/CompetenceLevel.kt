package org.dortador.project.portfolio

import org.dortador.project.ui.TeddTier

/**
 * Niveau de maîtrise d'une compétence. [value] est le codage numérique du
 * niveau : 0 Non acquis, 1 Notions, 2 Autonome, 3 Maîtrise. [tier] lie le
 * niveau à un palier du design system. [short] est le libellé court pour les chips.
 */
enum class CompetenceLevel(val value: Int, val label: String, val short: String, val tier: TeddTier) {
    NonAcquis(0, "Non acquis", "—", TeddTier.Beginner),
    Notions(1, "Notions", "Notions", TeddTier.Bronze),
    Autonome(2, "Autonome", "Autonome", TeddTier.Silver),
    Maitrise(3, "Maîtrise", "Maîtrise", TeddTier.Gold);

    companion object {
        /** Une valeur nulle ou hors barème donne [NonAcquis]. */
        fun of(value: Long?): CompetenceLevel = of(value?.toInt())
        fun of(value: Int?): CompetenceLevel = entries.firstOrNull { it.value == value } ?: NonAcquis
    }
}

/**
 * Agrégation des niveaux : moyenne des niveaux cotés, tronquée et bornée à
 * 0..3, renvoyée comme niveau agrégé. Null si aucune cote.
 */
fun aggregateLevel(levels: List<Long>): CompetenceLevel? {
    if (levels.isEmpty()) return null
    val mean = levels.sum().toDouble() / levels.size
    // Truncation rounds down: levels 1 and 2 average 1.5 and give Notions. Clamping keeps
    // out-of-scale values within 0..3.
    return CompetenceLevel.of(mean.toInt().coerceIn(0, 3))
}

/**
 * Répartition des cotes par niveau (index = niveau 0..3). Chaque cote de la
 * liste est comptée.
 */
fun levelDistribution(levels: List<Long>): IntArray {
    val out = IntArray(4)
    // Values outside 0..3 fall back to NonAcquis, so they are counted at index 0 and the index
    // never leaves the array.
    for (l in levels) out[CompetenceLevel.of(l).value]++
    return out
}
