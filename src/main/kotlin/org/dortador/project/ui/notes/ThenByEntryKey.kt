package org.dortador.project.ui.notes

/// Map-entry tiebreaker (by the entry's key), so entries that tie on the
/// previous comparator still come out in a stable, deterministic order.
class ThenByEntryKey<K : Comparable<K>, V>(
    private val previousComparator: Comparator<Map.Entry<K, V>>,
) : Comparator<Map.Entry<K, V>> {
    override fun compare(a: Map.Entry<K, V>, b: Map.Entry<K, V>): Int {
        val previous = previousComparator.compare(a, b)
        if (previous != 0) return previous
        // Keys within one map are distinct, so entries from the same map never tie after this
        // step.
        return compareValues(a.key, b.key)
    }
}
