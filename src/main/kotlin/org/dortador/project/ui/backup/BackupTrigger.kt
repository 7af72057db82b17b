/*
 * Names what started a backup, pairing a stored key with a display label.
 */
package org.dortador.project.ui.backup

enum class BackupTrigger(val key: String, val label: String) {
  AutoCloud("auto-cloud", "Auto · cloud"),
  AutoLocal("auto-local", "Auto · local"),
  Manual("manual", "Manuel");

  companion object {
    /**
     * Throws NoSuchElementException when no entry has this key.
     */
    fun fromKey(k: String): BackupTrigger = entries.first { it.key == k }
  }
}
