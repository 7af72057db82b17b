/*
 * Holds backup preferences; defaults turn automatic backup on, twice monthly.
 */
package org.dortador.project.ui.backup

data class BackupSettings(
  val autoBackup: Boolean = true,
  val frequency: BackupFrequency = BackupFrequency.TwiceMonthly,
)
