package org.dortador.project

import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.window.application
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.dortador.project.backup.chooseSaveFile
import org.dortador.project.card.TeddShare
import org.dortador.project.parcours.ParcoursFilePicker
import org.dortador.project.portfolio.export.PortfolioExporters
import org.dortador.project.portfolio.export.writePortfolioPdf
import org.dortador.project.resources.PickedFile
import org.dortador.project.resources.TeddFilePicker
import org.dortador.project.ui.admin.PickedImage
import org.dortador.project.ui.admin.TeddImagePicker
import org.dortador.project.ui.notes.NoteImportPicker

/**
 * All platform hooks are assigned before the window composes the app (at the top of the start in
 * DesktopApp), so they are already set when the UI first uses them.
 */
fun main() = application(content = DesktopApp.content)

/** Export .md/.pdf : dialogue « enregistrer » natif, puis écriture fichier. */
internal fun installPortfolioExporters() {
    PortfolioExporters.saveMarkdown = { suggested, text ->
        withContext(Dispatchers.IO) {
            // Returns the written path, or null when the save dialog is cancelled.
            chooseSaveFile("Exporter en Markdown", suggested, ".md")?.let {
                it.writeText(text)
                it.absolutePath
            }
        }
    }
    PortfolioExporters.savePdf = { suggested, doc ->
        withContext(Dispatchers.IO) {
            chooseSaveFile("Exporter en PDF", suggested, ".pdf")?.let {
                writePortfolioPdf(doc, it)
                it.absolutePath
            }
        }
    }
}

/** Import d'un parcours de compétences : dialogue « ouvrir » natif, lecture JSON. */
internal fun installParcoursPicker() {
    ParcoursFilePicker.pick = {
        withContext(Dispatchers.IO) {
            val dialog = FileDialog(null as Frame?, "Ouvrir un parcours de compétence", FileDialog.LOAD)
            // Some platform dialogs ignore FilenameFilter, so the chosen file may not end in
            // .json.
            dialog.filenameFilter =
                FilenameFilter { _, name -> name.endsWith(".json", ignoreCase = true) }
            // A load FileDialog is modal, so this blocks until it closes. Running on
            // Dispatchers.IO keeps that wait off the caller's thread.
            dialog.isVisible = true
            val directory = dialog.directory
            val file = dialog.file
            dialog.dispose()
            // A null directory or file means the dialog was cancelled. A read failure also yields
            // null, so the caller cannot tell the two apart.
            if (directory == null || file == null) null
            else runCatching { File(directory, file).readText() }.getOrNull()
        }
    }
}

/** Import de note existante : dialogue « ouvrir » natif, lecture texte/markdown. */
internal fun installNoteImportPicker() {
    NoteImportPicker.pick = {
        withContext(Dispatchers.IO) {
            val dialog = FileDialog(null as Frame?, "Importer une note", FileDialog.LOAD)
            dialog.filenameFilter = FilenameFilter { _, name ->
                name.endsWith(".md", true) || name.endsWith(".markdown", true) || name.endsWith(".txt", true)
            }
            dialog.isVisible = true
            val directory = dialog.directory
            val file = dialog.file
            dialog.dispose()
            if (directory == null || file == null) null
            else runCatching { file to File(directory, file).readText() }.getOrNull()
        }
    }
}

/**
 * Partage de la carte de visite : dialogue d'enregistrement natif, encodage
 * PNG de la carte rendue, écriture fichier.
 */
internal fun installCardImageSaver() {
    TeddShare.imageIsSaved = true   // le partage enregistre un fichier PNG
    TeddShare.shareImage = { suggested, image ->
        withContext(Dispatchers.IO) {
            chooseSaveFile("Enregistrer la carte de visite", suggested, ".png")?.let {
                val png = Image.makeFromBitmap(image.asSkiaBitmap())
                    .encodeToData(EncodedImageFormat.PNG)
                    ?: error("encodage PNG impossible")
                it.writeBytes(png.bytes)
                "Image enregistrée : ${it.name}"
            }
        }
    }
}

/** Sélecteur de fichiers natif (AWT) : filtre par extensions, respect des 20 Mo côté octets. */
internal fun installFilePicker() {
    TeddFilePicker.pick = { extensions ->
        withContext(Dispatchers.IO) {
            val dialog = FileDialog(null as Frame?, "Choisir un fichier", FileDialog.LOAD)
            dialog.filenameFilter = FilenameFilter { _, name ->
                extensions.any { name.endsWith(".$it", ignoreCase = true) }
            }
            dialog.isVisible = true
            val directory = dialog.directory
            val file = dialog.file
            dialog.dispose()
            if (directory == null || file == null) null
            else {
                PickedFile(
                    name = file,
                    // Lit au plus 20 Mo + 1 octet, pour pouvoir détecter un dépassement
                    bytes = File(directory, file).inputStream().use {
                        // 20 * 1024 * 1024 + 1 = 20,971,521 bytes. Any result of that length means
                        // the file is over the 20 MiB limit, without reading the rest.
                        it.readNBytes(20 * 1024 * 1024 + 1)
                    },
                )
            }
        }
    }
}

/** Galerie photo native (AWT) : filtre images, lecture octets, type déduit de la signature. */
internal fun installImagePicker() {
    TeddImagePicker.pick = {
        withContext(Dispatchers.IO) {
            val dialog = FileDialog(null as Frame?, "Choisir une photo", FileDialog.LOAD)
            dialog.filenameFilter = FilenameFilter { _, name ->
                listOf(".jpg", ".jpeg", ".png", ".webp").any { name.endsWith(it, true) }
            }
            dialog.isVisible = true
            val directory = dialog.directory
            val file = dialog.file
            dialog.dispose()
            if (directory == null || file == null) null
            else {
                val bytes = File(directory, file).readBytes()
                // The type comes from the bytes, not the extension. An unrecognised signature
                // returns null, just like a cancel. The whole file is read with no size cap.
                TeddImagePicker.typeOf(bytes)?.let { PickedImage(bytes, it) }
            }
        }
    }
}
