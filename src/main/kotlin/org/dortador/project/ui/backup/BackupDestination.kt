/*
 * Backup storage targets, each with a lookup key and a display label.
 */
package org.dortador.project.ui.backup

enum class BackupDestination(val key: String, val label: String) {
    Server("server", "Serveur dortaDor"),
    Supabase("supabase", "Supabase"),
    Local("local", "Disque local"),
    Download("download", "Téléchargé");
    /**
     * An unknown key throws NoSuchElementException.
     */
    companion object { fun fromKey(k: String) = entries.first { it.key == k } }
}
