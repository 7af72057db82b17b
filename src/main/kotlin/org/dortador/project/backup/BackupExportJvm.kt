package org.dortador.project.backup

import com.valriza.db.TeddDatabase

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * Ouvre un dialogue système de sélection de fichier pour l'enregistrement,
 * en ajoutant l'extension [ext] au nom si elle manque.
 *
 * Retourne le fichier choisi, ou `null` si l'utilisateur annule le dialogue.
 */
fun chooseSaveFile(title: String, suggestedFileName: String, ext: String): File? {
    // With no owner frame the dialog is attached to no window; showing it blocks until the user
    // closes it.
    val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE).apply {
        file = if (suggestedFileName.endsWith(ext, ignoreCase = true)) {
            suggestedFileName
        } else {
            "$suggestedFileName$ext"
        }
        isVisible = true
    }
    // Cancelling leaves directory and file null, and either one causes null to be returned.
    val dir = dialog.directory
    val name = dialog.file
    dialog.dispose()
    if (dir == null || name == null) return null
    // The extension is re-added if the user removed it; case is ignored, so "a.JSON" is kept as
    // is.
    val finalName = if (name.endsWith(ext, ignoreCase = true)) name else "$name$ext"
    return File(dir, finalName)
}

/** Écrit le JSON d'un backup exporté depuis [db] dans un fichier choisi par l'utilisateur. */
fun exportDatabaseToJson(db: TeddDatabase, suggestedFileName: String): File? {
    val target = chooseSaveFile(
        title = "Exporter la sauvegarde dortaDor",
        suggestedFileName = suggestedFileName,
        ext = ".json",
    ) ?: return null
    // Overwrites any existing file, writing the text as UTF-8.
    target.writeText(buildBackupJson(db))
    return target
}

/** Écrit le dump SQL d'un backup exporté depuis [db] dans un fichier choisi par l'utilisateur. */
fun exportDatabaseToSql(db: TeddDatabase, suggestedFileName: String): File? {
    val target = chooseSaveFile(
        title = "Exporter le dump SQL dortaDor",
        suggestedFileName = suggestedFileName,
        ext = ".sql",
    ) ?: return null
    target.writeText(buildBackupSql(db))
    return target
}
