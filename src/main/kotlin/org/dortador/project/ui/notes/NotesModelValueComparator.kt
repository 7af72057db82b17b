/*
 * Orders map entries by value descending, so a count of 5 precedes 2.
 */
package org.dortador.project.ui.notes

private class ValueComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        compareValues(b.value, a.value)
}
