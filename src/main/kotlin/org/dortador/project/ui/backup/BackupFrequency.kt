/*
 * Backup frequencies, each pairing a lookup key with a French display label.
 */
package org.dortador.project.ui.backup

enum class BackupFrequency(val key: String, val label: String) {
    Daily("daily", "Quotidienne"),
    Weekly("weekly", "Hebdomadaire"),
    TwiceMonthly("twice_monthly", "2 fois par mois"),
    Monthly("monthly", "Mensuelle");

    companion object {
        /**
         * Unknown keys throw NoSuchElementException through first.
         */
        fun fromKey(k: String): BackupFrequency = entries.first { it.key == k }
    }
}
