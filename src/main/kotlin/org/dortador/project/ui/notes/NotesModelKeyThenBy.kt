/*
 * Breaks ties left by a base comparator on map entries by ascending key, so tied entries sort
 * alphabetically.
 */
package org.dortador.project.ui.notes

private class KeyThenBy(private val base: Comparator<Map.Entry<String, Int>>) : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int {
        val cmp = base.compare(a, b)
        if (cmp != 0) return cmp
        return compareValues(a.key, b.key)
    }
}
