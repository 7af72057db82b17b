package org.dortador.project.relations

/**
 * Les paliers par où monte une relation.
 */
enum class Tier(
    val label: String,
    /** Note minimale pour atteindre ce palier. */
    val min: Int,
) {
    /**
     * Keep entries in rising min order, because next and of rely on declaration order. For
     * example, a note of 45.0 gives Close.
     */
    Acquaintance("Connaissance", min = 0),
    Bond("Lien", min = 10),
    Close("Proche", min = 30),
    Intimate("Intime", min = 70),
    Pillar("Pilier", min = 150);

    /** Le palier suivant, ou rien au sommet. */
    val next: Tier?
        get() = entries.getOrNull(ordinal + 1)

    /**
     * of needs a note of at least 0 that is not NaN, or last throws.
     */
    companion object {
        /** Le palier le plus haut dont le seuil est atteint par [note]. */
        fun of(note: Double): Tier = entries.last { note >= it.min }
    }
}
