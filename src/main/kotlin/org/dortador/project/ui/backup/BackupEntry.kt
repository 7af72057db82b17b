/*
 * One recorded backup run, with its trigger, format, size, outcome and destination.
 */
package org.dortador.project.ui.backup

data class BackupEntry(
    val id: String,
    val date: String,
    val trigger: BackupTrigger,
    val format: BackupFormat,
    val sizeKb: Int,
    val status: BackupStatus,
    val destination: BackupDestination,
    val duration: Double,
    val tables: Int,
    val note: String? = null,
) {
    /**
     * Takes the first ten characters of date; a shorter date throws.
     */
    val dayIso: String get() = date.substring(0, 10)
    /**
     * Skips index 10 and reads characters 11 to 15.
     */
    val hhmm: String get() = date.substring(11, 16)
}
