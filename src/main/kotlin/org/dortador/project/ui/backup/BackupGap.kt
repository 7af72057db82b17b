/*
 * Pairs a BackupGapLevel with its message text.
 */
package org.dortador.project.ui.backup

data class BackupGap(val level: BackupGapLevel, val message: String)
