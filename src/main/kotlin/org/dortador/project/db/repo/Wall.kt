package org.dortador.project.db.repo

import com.valriza.db.Wall_card

/**
 * Repository « Carnet » — data layer. Les tags sont stockés comme une chaîne séparée par des
 * espaces, normalisée en minuscules et dédupliquée par [normalizeTags].
 */
object Wall {
    /** Taille de page des fiches. */
    const val PAGE = 30

    const val LOOP_MIN = 8

    /**
     * Splits on space, comma, semicolon, newline or tab, drops leading '#', lowercases and keeps
     * the first occurrence of each tag. Example: "#Foo, bar;foo" gives "foo bar".
     */
    fun normalizeTags(raw: String): String = raw
        .split(' ', ',', ';', '\n', '\t')
        .map { it.trim().trimStart('#').lowercase() }
        .filter { it.isNotEmpty() }
        .distinct()
        .joinToString(" ")

    fun tagsOf(card: Wall_card): List<String> =
        card.tags?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList()

    /** Tous les tags utilisés, par fréquence décroissante. */
    fun allTags(cards: List<Wall_card>): List<String> =
        cards.flatMap { tagsOf(it) }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key }

    /** Fiches filtrées (type, tag, recherche). */
    fun visible(
        cards: List<Wall_card>,
        filter: WallFilter,
        tag: String?,
        query: String,
    ): List<Wall_card> {
        val q = query.trim().lowercase()
        return cards.filter { c ->
            (when (filter) {
                WallFilter.All -> true
                WallFilter.Quotes -> c.kind == WallKind.QUOTE
                WallFilter.Ideas -> c.kind == WallKind.IDEA
                WallFilter.Pinned -> c.pinned == 1L
            }) &&
                (tag == null || tagsOf(c).contains(tag)) &&
                (q.isEmpty() ||
                    c.body.lowercase().contains(q) ||
                    (c.author ?: "").lowercase().contains(q) ||
                    (c.source ?: "").lowercase().contains(q) ||
                    (c.tags ?: "").contains(q.trimStart('#')))
        }
    }

    /** Citation du jour, déterministe pour une [day] donnée (tirage du jour). */
    fun quoteOfDay(
        cards: List<Wall_card>,
        day: String,
        shift: Int = 0,
    ): Wall_card? {
        // Sorting by id makes the pick independent of the input order.
        val quotes = cards.filter { it.kind == WallKind.QUOTE }.sortedBy { it.id }
        if (quotes.isEmpty()) return null
        // The fold may overflow to a negative Int, so floorMod keeps the index in range.
        val seed = day.fold(7) { a, c -> a * 31 + c.code }
        return quotes[Math.floorMod(seed + shift, quotes.size)]
    }

    /**
     * Boucle infinie SANS répétition d'affilée : l'index pagé [index] est mappé sur la liste finie
     * via des tours d'ordre mélangés déterministes (la toute première fiche du nouvel ordre ≠ la
     * dernière vue). Vide ⇒ caller ne doit pas appeler (garder `cards.isEmpty()`).
     */
    fun endless(cards: List<Wall_card>, index: Int): Wall_card {
        val n = cards.size
        // n must be non-zero, otherwise the division throws.
        val round = index / n
        val pos = index % n
        // The first round keeps the list order, which is why round 1 compares against index n - 1.
        if (round == 0) return cards[pos]
        return cards[order(n, round)[pos]]
    }

    /** Fonction pure partagée : tour [round] (≥1) → ordre d'indices non-répété. */
    internal fun order(n: Int, round: Int): IntArray {
        val order = IntArray(n) { it }
        var state = round * 2654435761L + 12345L // graine déterministe par tour
        for (i in n - 1 downTo 1) { // Fisher–Yates avec LCG
            state = state * 6364136223846793005L + 1442695040888963407L
            // ushr keeps the value non-negative, so j stays within 0..i.
            val j = ((state ushr 33) % (i + 1)).toInt()
            val t = order[i]
            order[i] = order[j]
            order[j] = t
        }
        if (n > 1) { // ne pas commencer par celle déjà vue (= dernière du tour précédent)
            // Each round depends on the last element of the one before, computed recursively down
            // to round 1.
            val previousLast = if (round == 1) n - 1 else order(n, round - 1)[n - 1]
            // Swapping with the last slot keeps a permutation and moves the repeated card to the
            // end.
            if (order[0] == previousLast) {
                val t = order[0]
                order[0] = order[n - 1]
                order[n - 1] = t
            }
        }
        return order
    }
}
