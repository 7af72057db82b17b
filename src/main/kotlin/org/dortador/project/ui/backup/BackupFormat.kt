/*
 * Export formats keyed by lowercase strings; label uppercases the key.
 */
package org.dortador.project.ui.backup

enum class BackupFormat(val key: String) {
    Json("json"),
    Sql("sql");

    val label: String get() = key.uppercase()

    companion object {
        // Throws NoSuchElementException for an unknown key.
        fun fromKey(k: String): BackupFormat = entries.first { it.key == k }
    }
}
