/*
 * Maps each backup outcome to a stored text key.
 */
package org.dortador.project.ui.backup

enum class BackupStatus(val key: String) {
  Success("success"),
  Partial("partial"),
  Failed("failed");

  companion object {
    /**
     * Throws NoSuchElementException when no entry has this key.
     */
    fun fromKey(k: String): BackupStatus = entries.first { it.key == k }
  }
}
