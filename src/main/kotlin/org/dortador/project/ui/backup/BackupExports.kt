package org.dortador.project.ui.backup

import org.dortador.project.db.nowMillis

/** Backup export: each launch hands the platform launcher a filename and receives a
 *  human-readable result label. Null launcher means that export format is unavailable
 *  on this platform. */
class BackupExports(
    private val json: ((fileName: String) -> String?)?,
    private val sql: ((fileName: String) -> String?)?,
) {
    val jsonAvailable: Boolean get() = json != null
    val sqlAvailable: Boolean get() = sql != null

    fun run(format: BackupFormat): String {
        // Colons in the timestamp become dashes because some file systems do not allow colons in
        // file names.
        val ts = epochToIsoMinutes(nowMillis()).replace(':', '-')
        val path = when (format) {
            BackupFormat.Json -> json?.invoke("tedd-backup-$ts.json")
            BackupFormat.Sql -> sql?.invoke("tedd-backup-$ts.sql")
        }
        val label = if (format == BackupFormat.Json) "JSON" else "SQL"
        // A null path covers both a missing launcher and a launcher returning null; both give
        // "Export annulé".
        return path?.let { "Sauvegarde $label :\n$it" } ?: "Export annulé"
    }
}
